package ro.allerex.nfcsupervisor;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * List adapter of the shift change dialogs: one rand_schimb_tura row for each program.
 */
public class CustomAdapter extends SimpleAdapter {

    public CustomAdapter(Context context, List<HashMap<String, String>> programe, int layout, String[] from, int[] to) {
        super(context, programe, layout, from, to);
    }
}
