package com.garvevex.tcmclinic.attachment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvevex.tcmclinic.FormatUtils;
import com.garvevex.tcmclinic.R;

import java.util.List;

public class AttachmentAdapter extends ArrayAdapter<Attachment> {

    private final Context context;

    AttachmentAdapter(Context context, List<Attachment> values) {
        super(context, 0, values);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItemView = convertView;
        if (listItemView == null) {
            // Inflate a new view if not recycled from other view
            listItemView = LayoutInflater.from(context)
                    .inflate(R.layout.list_attachment, parent, false);
        }

        Attachment attachment = getItem(position);
        if (attachment != null) {
            // Display the date of the attachment file
            TextView textView1 = listItemView.findViewById(R.id.tv_date);
            int fromIndex1 = attachment.filename.indexOf("_");
            int fromIndex2 = attachment.filename.indexOf("_", fromIndex1 + 1);
            String filedate = FormatUtils.reformatDate(
                    attachment.filename.substring(fromIndex1 + 1, fromIndex2),
                    "yyyyMMdd",
                    "yyyy/MM/dd");
            textView1.setText(filedate);

            // Display title of the attachment
            TextView textView2 = listItemView.findViewById(R.id.tv_title);
            textView2.setText(attachment.title);
        }
        return listItemView;
    }
}
