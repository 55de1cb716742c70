package com.selrorex.triccyx.relay.Energy;

import com.selrorex.triccyx.relay.Configuration.Info;
import com.selrorex.triccyx.relay.Configuration.SystemTestBase;
import com.selrorex.triccyx.relay.R;

import java.util.concurrent.Callable;

import org.junit.Test;

import standin.StandIns;

public class EnergyTest extends SystemTestBase {

	@Test
	public void InstantPowerSumsTheLoadsThatAreOn() throws Exception {
		// Info loads the watts from the cloud API: heater 300, fan 40, cooler 400, timers 54 36 24 12
		Open(R.string.info, Info.class);
		WaitFor("the watts", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Prefs().getFloat("price", 0) > 0;
			}
		});
		Energy energy = Open(R.string.energy, Energy.class);
		// sample unit: Heater, Timer1 0 and Timer3 2 count; Fan, Cooler, Timer4 1 do not; Timer2 follows the clock
		int on = 300 + 54 + 24 + ("1".equals(StandIns.Unit().Topic("state/Timer2")) ? 0 : 36);
		WaitFor("the instant power", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Text(energy, R.id.instantpower).equals("" + on);
			}
		});
		Publish("command/controlunit/" + StandIns.Unit().Serial() + "/all", "<activate id='Timer4'/>", false);
		WaitFor("Timer4 switched on", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Text(energy, R.id.instantpower).equals("" + (on + 12));
			}
		});
	}
}
