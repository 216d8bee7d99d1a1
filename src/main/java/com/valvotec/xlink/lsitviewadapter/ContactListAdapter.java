package com.valvotec.xlink.lsitviewadapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.valvotec.xlink.model.Contact;

import java.util.List;

/** A list adapter of contacts; UpdateRecordActivity holds a field of it and nothing calls it yet. */
public class ContactListAdapter extends ArrayAdapter<Contact> {

    public ContactListAdapter(Context context, List<Contact> contacts) {
        super(context, android.R.layout.simple_list_item_1, contacts);
    }
}
