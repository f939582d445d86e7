/*
 * Wraps a Dialog that plays the Lottie animation from the prog.json asset on a transparent window,
 * built once in the constructor and then shown and dismissed on demand.
 */
package app.shop;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.example.peyman.parsian.R;

public class LoadingDialog {

    private Dialog dialog;
    Context context;
    com.airbnb.lottie.LottieAnimationView  animationView;

    public LoadingDialog(Context context) {
        this.context = context;

        dialog = new Dialog(context);
        dialog.setContentView(R.layout.layout_progress_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        animationView = dialog.findViewById(R.id.lt_progress);
        // Back presses and outside taps cannot close it, so each show needs a matching dismiss in
        // code.
        dialog.setCancelable(false);
        animationView.setAnimation("prog.json");
    }

    public void dismiss() {
        dialog.dismiss();
    }
    public void show() {
        dialog.show();
    }
}
