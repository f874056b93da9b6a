package ir.obrelin.doqa.Adapter;

import android.content.Context;

import ir.obrelin.doqa.Modal.Tag;

import java.util.ArrayList;

/**
 * The name AskQuestionActivity uses for TagSpinnerAdapter; all behaviour is TagSpinnerAdapter's.
 */
public class TagAdapter extends TagSpinnerAdapter {

    public TagAdapter(Context context, int textViewResourceId, ArrayList<Tag> objects) {
        super(context, textViewResourceId, objects);
    }
}
