// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves:
// the time source of the engagement evaluator.
package com.brasario.px.mobile;

public class Clock {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
