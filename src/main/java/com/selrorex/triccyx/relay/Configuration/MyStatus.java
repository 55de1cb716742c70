package com.selrorex.triccyx.relay.Configuration;

enum MyStatus
{
        Connected, // Connected to ControlUnit via TCP or MQTT
        Disconnected, // Disconnected to ControlUnit via TCP or MQTT
        GenericError, // General error communicating with ControlUnit
        MissWIFI, // Missing Wifi from phone options
        Unknown, // Can't get connection with the ControlUnit via TCP or MQTT
        NotExecuted, // Command sent to the ControlUnit was not confirmed as executed
        Executed, // Command sent to the ControlUnit was confirmed as executed
        Executing, // The parameter is being reconfigured and a Status != NotExecuted may be displayed afterwards
        Wait, // Force the execution to wait for previous loops to finish
        AquaWifiNotFound, // The ControlUnit has only one Wifi AP and it is not Aqua
        MissingCredentials // No login to external WiFi
}
