// Stand-in for the APM agent's marker interface of traced activities (no method is called).
package com.blueware.agent.android.api.v2;

public interface TraceFieldInterface {
}
