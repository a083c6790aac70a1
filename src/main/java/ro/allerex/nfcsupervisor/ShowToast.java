/*
 * Shows a long toast built from the custom_toast layout, with its text colored R.color.gri, pinned
 * to the top and pushed down by a vertical margin of a quarter of the container height.
 */
package ro.allerex.nfcsupervisor;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

class ShowToast
{
    /**
     * Builds a new Toast on every call, so each message gets its own view.
     */
    public void showToast(Context c, String mesaj)
    {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast, null);
        TextView text = (TextView) layout.findViewById(R.id.toastTextView);
        text.setText(mesaj);
        text.setTextColor(ContextCompat.getColor(c, R.color.gri));
        Toast toast = new Toast(c);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setMargin(0, 0.25f);
        toast.setView(layout);
        toast.show();

    }
}
