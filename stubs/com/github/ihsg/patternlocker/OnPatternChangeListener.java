/*
 * Stand-in for the pattern lock library com.github.ihsg.patternlocker, which no registry here
 * serves: only the members this app calls, written from its calls.
 */
package com.github.ihsg.patternlocker;

import java.util.List;

public interface OnPatternChangeListener {
    void onStart(PatternLockerView view);

    void onChange(PatternLockerView view, List<Integer> cells);

    void onComplete(PatternLockerView view, List<Integer> cells);

    void onClear(PatternLockerView view);
}
