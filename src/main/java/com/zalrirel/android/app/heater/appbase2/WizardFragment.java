/*
 * Runs a tap-through guide that overlays one highlight image, one description image and one arrow
 * per step, then hands control back to the hosting activity. onCreateView picks the step count
 * from a boolean resource, shows the first step and listens for taps on the wizard layout. Each
 * tap calls nextStep, which advances the shared currentStep counter and redraws through showStep.
 * Once the last step has been shown, the next tap reports completion through WizardCallback.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.zalrirel.android.app.base.app.BaseFragment2;
import com.zalrirel.android.util.AndroidUtils;

public class WizardFragment extends BaseFragment2 implements View.OnClickListener {
    /**
     * The hosting activity must implement this, since onClick casts getActivity() to this type
     * once the last step is passed.
     */
    public interface WizardCallback {
        void onWizardFinished();
    }

    /**
     * currentStep is the index of the next step to draw, from 0 up to 5; stepCount is 5 with LED
     * support and 4 without, and it must be set before any showStep call because the layout math
     * divides by it.
     */
    private int currentStep = 0, stepCount;

    /**
     * Draws currentStep, then post-increments it, and returns false only once the index has passed
     * 4. With stepCount 5 it shows steps 0, 1, 2, 3 and 4; with stepCount 4 it jumps from 3 to 4
     * and shows 0, 1, 2 and 4, so both runs end with currentStep at 5.
     */
    private boolean nextStep(View rootView) {
        boolean ok = currentStep < 5;

        if (ok) {
            // Without LED support the LED step is skipped
            if (stepCount == 4 && currentStep == 3) {
                ++currentStep;
            }
            showStep(rootView, currentStep++);
        }

        return ok;
    }

    /**
     * Rebuilds the overlay from scratch each time by clearing the layout and adding three fresh
     * views. The guide image sits at the bottom and moves right by one column per step, where a
     * column is displayWidth / stepCount, plus an eighth-column inset.
     */
    private void showStep(View rootView, int step) {
        RelativeLayout wizardLayout = (RelativeLayout) rootView.findViewById(R.id.layout_wizard);
        wizardLayout.removeAllViews();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Integer division throughout: for a 1080-pixel display and stepCount 5, a column is 216,
        // margin is 27 and arrowMargin is 135, so step 2 puts the guide at 27 + 432 = 459.
        int displayWidth = display.getWidth(), margin = displayWidth / stepCount / 8,
                arrowMargin = displayWidth / 8;

        ImageView guideImage = new ImageView(getContext());
        RelativeLayout.LayoutParams guideImageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The arrow's ABOVE rule below reads this id. A view without an id would give the
        // ABOVE rule nothing to anchor to.
        guideImage.setId(View.generateViewId());
        guideImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        guideImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        guideImageLayoutParams.bottomMargin = AndroidUtils.dpToPx(3);

        ImageView descImageView = new ImageView(getActivity().getApplicationContext());
        RelativeLayout.LayoutParams descImageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        descImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        descImageView.setId(View.generateViewId());
        descImageLayoutParams.width = displayWidth;

        ImageView arrowImageView = new ImageView(getActivity().getApplicationContext());
        RelativeLayout.LayoutParams arrowLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowLayoutParams.width = displayWidth / 2;
        // These two rules stretch the arrow vertically between the description above and the guide
        // below; each step then sets only its horizontal position.
        arrowLayoutParams.addRule(RelativeLayout.ABOVE, guideImage.getId());
        arrowLayoutParams.addRule(RelativeLayout.BELOW, descImageView.getId());

        switch (step) {
            case 0:
                guideImage.setImageResource(R.drawable.wizard_list_highlight_ic);
                guideImageLayoutParams.leftMargin = margin;
                guideImage.setLayoutParams(guideImageLayoutParams);

                descImageView.setImageResource(R.drawable.wizard_list_desc_ic);
                descImageView.setLayoutParams(descImageLayoutParams);

                arrowImageView.setImageResource(R.drawable.wizard_arrow_1_ic);
                // Steps 0, 3 and 4 align the arrow to an edge of the guide image, while steps 1
                // and 2 use a left margin measured from the parent.
                arrowLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, guideImage.getId());
                arrowImageView.setLayoutParams(arrowLayoutParams);
                break;
            case 1:
                guideImage.setImageResource(R.drawable.wizard_power_highlight_ic);
                guideImageLayoutParams.leftMargin = margin + displayWidth / stepCount;
                guideImage.setLayoutParams(guideImageLayoutParams);

                descImageView.setImageResource(R.drawable.wizard_power_desc_ic);
                descImageView.setLayoutParams(descImageLayoutParams);

                arrowImageView.setImageResource(R.drawable.wizard_arrow_2_ic);
                arrowLayoutParams.leftMargin = arrowMargin;
                arrowImageView.setLayoutParams(arrowLayoutParams);
                break;
            case 2:
                guideImage.setImageResource(R.drawable.wizard_timer_highlight_ic);
                guideImageLayoutParams.leftMargin = margin + displayWidth / stepCount * 2;
                guideImage.setLayoutParams(guideImageLayoutParams);

                descImageView.setImageResource(R.drawable.wizard_timer_desc_ic);
                descImageView.setLayoutParams(descImageLayoutParams);

                arrowImageView.setImageResource(R.drawable.wizard_arrow_3_ic);
                arrowLayoutParams.leftMargin = arrowMargin + displayWidth / stepCount;
                arrowImageView.setLayoutParams(arrowLayoutParams);
                break;
            case 3:
                guideImage.setImageResource(R.drawable.wizard_led_highlight_ic);
                guideImageLayoutParams.leftMargin = margin + displayWidth / stepCount * 3;
                guideImage.setLayoutParams(guideImageLayoutParams);

                descImageView.setImageResource(R.drawable.wizard_led_desc_ic);
                descImageView.setLayoutParams(descImageLayoutParams);

                arrowImageView.setImageResource(R.drawable.wizard_arrow_4_ic);
                arrowLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, guideImage.getId());
                arrowImageView.setLayoutParams(arrowLayoutParams);
                break;
            case 4:
                guideImage.setImageResource(R.drawable.wizard_setting_highlight_ic);
                // Step 4 always takes the last column, so with stepCount 4 on a 1080-pixel display
                // it lands at 33 + 810 = 843.
                guideImageLayoutParams.leftMargin = margin + displayWidth / stepCount * (stepCount - 1);
                guideImage.setLayoutParams(guideImageLayoutParams);

                descImageView.setImageResource(R.drawable.wizard_setting_desc_ic);
                descImageView.setLayoutParams(descImageLayoutParams);

                arrowImageView.setImageResource(R.drawable.wizard_arrow_4_ic);

                arrowLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, guideImage.getId());
                arrowImageView.setLayoutParams(arrowLayoutParams);
                break;
        }

        // Views added later are drawn on top, so the arrow stays visible where it overlaps the
        // other two images.
        wizardLayout.addView(guideImage);
        wizardLayout.addView(descImageView);
        wizardLayout.addView(arrowImageView);
    }

    @Override
    protected String getLogTag() {
        return "FragmentWizard";
    }

    @Override
    public void onClick(View view) {
        // getView() is the root inflated in onCreateView, so the same wizard layout is redrawn; a
        // false result means the step after the last was requested.
        if (!nextStep(getView())) {
            ((WizardCallback) getActivity()).onWizardFinished();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard, container, false);

        // This resource decides whether the LED step, index 3, is part of the sequence.
        if (getResources().getBoolean(R.bool.support_led_ui)) {
            stepCount = 5;
        } else {
            stepCount = 4;
        }

        // Shows step 0 straight away and leaves currentStep at 1, so the first tap shows step 1.
        nextStep(rootView);
        rootView.findViewById(R.id.layout_wizard).setOnClickListener(this);
        return rootView;
    }
}
