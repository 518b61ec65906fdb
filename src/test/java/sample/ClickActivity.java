/*
 * A sample activity with both click forms the tests look for: an OnClickListener method, and a
 * lambda listener set in onCreate.
 */
package sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ClickActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle state) {
        new View(this).setOnClickListener(v -> v.setVisibility(View.GONE));
    }

    @Override
    public void onClick(View view) {
        view.setEnabled(false);
    }
}
