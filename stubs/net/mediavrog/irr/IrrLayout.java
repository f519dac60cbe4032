/*
 * Stand-in for the ad service's in-list ad row (not available here): an empty layout that shows
 * no ad.
 */
package net.mediavrog.irr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ads.rules.engine.DisplayRuleEngine;

public class IrrLayout extends FrameLayout {

    public interface OnUserActionListener {
    }

    public interface OnUserDecisionListener {
    }

    public IrrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRuleEngine(DisplayRuleEngine engine) {
    }

    public void setOnUserActionListener(OnUserActionListener listener) {
    }

    public void setOnUserDecisionListener(OnUserDecisionListener listener) {
    }
}
