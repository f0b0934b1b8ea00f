/*
 * A TextView that takes its default look from the textStyleListItem theme attribute.
 */
package ru.pelrotix.TrainingNote.themes.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.themes.R;

public class TextViewListItem extends TextView {

    public TextViewListItem(Context context) {
        this(context, null);
    }

    public TextViewListItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.textStyleListItem);
    }

    public TextViewListItem(Context context, AttributeSet attrs, int defStyle) {
        // Every constructor ends here, and the style always comes from textStyleListItem, whatever
        // defStyle holds.
        super(context, attrs, R.attr.textStyleListItem);
    }
}
