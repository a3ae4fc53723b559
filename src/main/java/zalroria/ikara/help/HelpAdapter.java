/*
 * Shows tutorial videos as list rows. The fragment hands over its list through setData, and
 * getView binds each row's thumbnail, icon, title, and view count with age. Tapping a row opens
 * the player activity with that video. The list is held by reference, so items appended to it show
 * after the next setData.
 */
package zalroria.ikara.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.ocpsoft.prettytime.PrettyTime;

import zalroria.ikara.help1.R;

public class HelpAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;
    private ArrayList<TutorialVideo> data = new ArrayList<TutorialVideo>();
    private Context context;

    public HelpAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list itself, not a copy, and asks the list view to redraw.
     */
    public void setData(ArrayList<TutorialVideo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions are logged and give null instead of throwing.
        Object ret = null;
        if (position < data.size()) {
            ret = data.get(position);
        } else {
            Log.e("UNKNOWN ERROR",
                    "HelpAdapter.getItem(position=" + position + ") data.size() = " + data.size());
        }
        return ret;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, and positions past the end log and give 0.
        long ret = 0;
        if (position < data.size()) {
            ret = position;
        } else {
            Log.e("UNKNOWN ERROR",
                    "HelpAdapter.getItemId(position=" + position + ") data.size() = " + data.size());
        }
        return ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TutorialVideo video = data.get(position);

        View vi = convertView;
        // Only a null convertView is inflated. Every field below is rebound either way, because a
        // recycled row may have shown another video.
        if (convertView == null)
            vi = inflater.inflate(R.layout.help_row, null);
        ImageView thumbnail = vi.findViewById(R.id.thumbnail);
        ImageView avatar = vi.findViewById(R.id.avatar);
        TextView message = vi.findViewById(R.id.message);
        TextView counter = vi.findViewById(R.id.counter);

        Picasso.with(context).load(video.thumbnail).into(thumbnail);
        // The avatar is always the app's launcher icon cropped to a circle, never a per-video
        // image.
        Picasso.with(context)
            .load(R.drawable.ic_launcher)
            .transform(new CropCircleTransformation())
            .fit().centerCrop()
            .into(avatar);
        
        message.setText(video.title);
        // The Vietnamese relative age of addTime follows the view count, separated by a middle
        // dot.
        PrettyTime prettyTime = new PrettyTime(new Locale("vi"));
        counter.setText(video.viewCounter + " lượt xem · " + prettyTime.format(video.addTime));

        // The listener is set on every bind, so a recycled row opens the video it now shows rather
        // than the one it was built for.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, YoutubePlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("tutorialVideo", video);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        return vi;
    }
}
