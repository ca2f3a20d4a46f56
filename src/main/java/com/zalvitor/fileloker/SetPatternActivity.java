/*
 * Shows the pattern board and passes each finished drawing to one PatternHelper in setting mode,
 * which keeps the first drawing until a matching second one is stored. After each drawing the
 * board's status and the message text show the helper's verdict; the activity closes only when the
 * board is cleared after the drawing that stored the pattern.
 */
package com.zalvitor.fileloker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.github.ihsg.patternlocker.OnPatternChangeListener;
import com.github.ihsg.patternlocker.PatternLockerView;

import java.util.List;

/**
 * First run: the user draws an unlock pattern and draws it again to confirm; it finishes once the
 * pattern is stored.
 */
public class SetPatternActivity extends Activity {
    /**
     * One helper per activity instance, so the first drawing survives between onComplete calls.
     */
    private PatternHelper patternHelper;
    private TextView textMsg;

    public static void startAction(Context context) {
        context.startActivity(new Intent(context, SetPatternActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_pattern_checking);
        patternHelper = new PatternHelper();
        textMsg = findViewById(R.id.text_msg);
        textMsg.setText(R.string.pattern_draw_new);
        PatternLockerView patternLockerView = findViewById(R.id.pattern_lock_view);
        patternLockerView.setOnPatternChangedListener(new OnPatternChangeListener() {
            @Override
            public void onComplete(PatternLockerView view, List<Integer> cells) {
                patternHelper.validateForSetting(cells);
                // The flag is true when the helper rejected the drawing, for a short drawing or a
                // mismatch.
                view.updateStatus(!patternHelper.isOk());
                textMsg.setText(patternHelper.getMessage());
            }

            @Override
            public void onClear(PatternLockerView view) {
                if (patternHelper.isFinish()) {
                    finish();
                }
            }

            @Override
            public void onStart(PatternLockerView view) {

            }

            @Override
            public void onChange(PatternLockerView view, List<Integer> cells) {

            }
        });
    }
}
