/*
 * A compound Android view that inflates a help layout with a header, a body text and an image,
 * reads their content from XML attributes once at construction, and hides each child whose value
 * was not supplied. Every constructor funnels into init, which inflates the layout before looking
 * up the children, then fillData applies the stored values.
 */
package lt.dalrazo.loto.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import lt.dalrazo.loto.app.R;

public class TicketHelpView extends PercentRelativeLayout {

    private String headerText;
    private String mainText;

    /**
     * Zero means no image attribute was given, because getResourceId is called with 0 as its
     * default.
     */
    private int imageResourceId;

    private TextView headerView;
    private TextView viewText;

    private ImageView imageView;

    public TicketHelpView(Context context) {
        super(context);
        // Views built in code get no attributes, so header, text and image all end up hidden.
        init(null);
    }

    public TicketHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TicketHelpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet set) {
        // Passing this as the root attaches the inflated children here, so the findViewById calls
        // below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.ticket_help_view_layout, this);
        if (set != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    set,
                    R.styleable.TicketHelpView,
                    0, 0);

            try {
                headerText = a.getString(R.styleable.TicketHelpView_helpHeaderText);
                mainText = a.getString(R.styleable.TicketHelpView_helpMainText);
                imageResourceId = a.getResourceId(R.styleable.TicketHelpView_helpImage, 0);
            } finally {
                // Recycling in finally returns the TypedArray even if a read throws.
                a.recycle();
            }
        }

        headerView = findViewById(R.id.text_help_view_header);
        viewText = findViewById(R.id.text_help_view_text);
        imageView = findViewById(R.id.text_help_view_image);

        fillData();
    }

    private void fillData() {
        // An absent attribute reads as null, and GONE also frees the space the view would take in
        // layout.
        if (headerText != null)
            headerView.setText(headerText);
        else
            headerView.setVisibility(GONE);

        if (mainText != null)
            viewText.setText(mainText);
        else
            viewText.setVisibility(GONE);



        if (imageResourceId != 0) {
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(imageResourceId);
        } else {
            imageView.setVisibility(GONE);
            if (imageResourceId != 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                params.addRule(RelativeLayout.ALIGN_PARENT_START, 1);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                imageView.setLayoutParams(params);
            }
        }
    }
}
