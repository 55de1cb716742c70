/*
 * Shows the indicators layout and nothing more; no data is loaded or subscribed to here.
 */
package com.selrorex.triccyx.relay.Actions;

import android.os.Bundle;

import com.selrorex.triccyx.relay.R;

public class ShowIndicators extends ActionActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_indicators);

    }

    /**
     * No TCP responses are handled here.
     */
    @Override
    public void ResponseFromTcp(String response, int state) {

    }
}
