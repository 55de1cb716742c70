/*
 * Value holder for one connection's server, port, user, password and command, copied from the
 * constructor into public mutable fields.
 */
package com.selrorex.triccyx.relay.Configuration;

public class MyConnection {
        public MyConnection(String server, int port, String user, String pass, String command){
                server_ = server;
                user_ = user;
                password_ = pass;
                port_ = port;
                command_ = command;
        }
        public String server_;
        public String user_;
        public String password_;
        public int port_;
        public String command_;
}
