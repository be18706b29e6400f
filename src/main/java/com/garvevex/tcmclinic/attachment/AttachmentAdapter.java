/*
 * List adapter that shows each attachment as one row with a date, taken from its stored filename,
 * and its title. Recycled row views are reused when offered.
 */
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
            TextView dateText = listItemView.findViewById(R.id.tv_date);
            // The date is the text between the first and second underscore of the stored filename.
            // It must be in yyyyMMdd form, and the name needs at least two underscores for
            // substring to succeed.
            int firstUnderscore = attachment.filename.indexOf("_");
            int secondUnderscore = attachment.filename.indexOf("_", firstUnderscore + 1);
            // FormatUtils.reformatDate rewrites the yyyyMMdd segment with slashes in yyyy/MM/dd
            // order.
            String fileDate = FormatUtils.reformatDate(
                    attachment.filename.substring(firstUnderscore + 1, secondUnderscore),
                    "yyyyMMdd",
                    "yyyy/MM/dd");
            dateText.setText(fileDate);

            // Display title of the attachment
            TextView titleText = listItemView.findViewById(R.id.tv_title);
            titleText.setText(attachment.title);
        }
        return listItemView;
    }
}
