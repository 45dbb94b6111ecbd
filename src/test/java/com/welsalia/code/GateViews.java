/*
 * Finds the gate screen's widgets by position, not by id: the content view's first child is
 * flattened depth-first, parents before children, and each field takes the n-th view of one exact
 * class. The indices follow the order in which the app adds views. Status being TextView index 3
 * means one more TextView lies between pairCode and status.
 */
package com.welsalia.code;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The gate screen's views, found in the activity's content tree as the app builds it. */
class GateViews {
    final View root;
    final ImageView logo;
    final TextView title;
    final TextView pairCode;
    final EditText field;
    final Button button;
    final TextView status;

    GateViews(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        root = content.getChildAt(0);
        List<View> views = new ArrayList<>();
        collect(root, views);
        logo = find(views, ImageView.class, 0);
        title = find(views, TextView.class, 0);
        pairCode = find(views, TextView.class, 1);
        status = find(views, TextView.class, 3);
        field = find(views, EditText.class, 0);
        button = find(views, Button.class, 0);
    }

    /** Types the code and presses CONECTAR. */
    void submit(String code) {
        field.setText(code);
        button.performClick();
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The index-th view of exactly that class, in tree order. */
    private static <T extends View> T find(List<View> views, Class<T> type, int index) {
        for (View v : views) {
            // getClass() equality keeps EditText and Button, both TextView subclasses, out of the
            // TextView count; index counts down only on matching views, because && skips the
            // decrement otherwise.
            if (v.getClass() == type && index-- == 0) return type.cast(v);
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " on screen");
    }
}
