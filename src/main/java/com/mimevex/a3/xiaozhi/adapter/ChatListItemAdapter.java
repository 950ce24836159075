/*
 * Binds chat messages to rows that hold both a sent-side and a received-side layout. The message's
 * send type decides which side is shown, and the message type decides whether that side shows text
 * or a voice bubble. Taps on either voice bubble go to the public chatAdapterClickListener, if one
 * is set, along with the row position and the item. The message list is shared with callers:
 * clearMessages empties it in place, addMessages puts a new batch in front of the current items,
 * and addMessage appends one item.
 */
package com.mimevex.a3.xiaozhi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.model.ImMessageBean;

import java.util.ArrayList;
import java.util.List;

public class ChatListItemAdapter extends BaseAdapter implements View.OnClickListener{
    private final static String TAG = "ChatListItemAdapter";
    private List<ImMessageBean.MessageItem> messages;
    private Context context;
    private ViewHolder holder;
    private LayoutInflater inflater;
    /**
     * Set directly by the owner; while it is null, taps on voice bubbles do nothing.
     */
    public ChatAdapterClickListener chatAdapterClickListener;

        /**
         * Implemented by the owner of the list to react to a tap on a voice bubble; it receives
         * the row position and the message at that position.
         */
        public interface ChatAdapterClickListener {
        void chatAdapterOnVoiceItemClick(int position, ImMessageBean.MessageItem messageItem);
    }

    public ChatListItemAdapter(Context context, List<ImMessageBean.MessageItem> messageItems){
        this.context = context;
        this.messages = messageItems;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Empties the current list in place and then drops it, so a caller still holding that list
     * sees it cleared, and redraws.
     */
    public void clearMessages(){
        if (this.messages != null) {
            this.messages.clear();
        }
        this.messages = null;
        notifyDataSetChanged();
    }

    /**
     * Adopts the given list by reference, so later addMessage calls also add to the caller's list.
     */
    public void setMessages(List<ImMessageBean.MessageItem> messages) {
        this.messages = messages;
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live list rather than a copy, so changes made through it appear after the next
     * notifyDataSetChanged.
     */
    public List<ImMessageBean.MessageItem> getMessages() {
        return messages;
    }

    /**
     * Puts the current messages after the given batch and adopts the given list itself. With a
     * batch [c, d] and current messages [a, b], the adapter ends up with [c, d, a, b]. The passed
     * list is changed in place.
     */
    public void addMessages(List<ImMessageBean.MessageItem> messages){
        messages.addAll(this.messages);
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Appends at the end and redraws; starts a list when there is none.
     */
    public void addMessage(ImMessageBean.MessageItem messageItem) {
        if (this.messages == null) {
            this.messages = new ArrayList<>();
        }
        this.messages.add(messageItem);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(messages != null){
            return messages.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if(messages != null){
            return messages.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        holder = null;
        // Inflates once per row view and caches all thirteen child views in the holder; recycled
        // rows reuse them.
        if(convertView == null){
            view = inflater.inflate(R.layout.chatlist_item,null);
            holder = new ViewHolder();
            holder.item_rl_mine = (RelativeLayout)view.findViewById(R.id.item_rl_mine);
            holder.item_tl_other = (RelativeLayout)view.findViewById(R.id.item_rl_other);
            holder.item_tv_mine_date = (TextView)view.findViewById(R.id.item_tv_mine_date);
            holder.item_iv_mine_headicon = (ImageView)view.findViewById(R.id.item_iv_mine_headicon);
            holder.item_tv_mine_contents = (TextView)view.findViewById(R.id.item_tv_mine_contents);
            holder.item_rl_mine_voice = (RelativeLayout)view.findViewById(R.id.item_rl_mine_voice);
            holder.item_tv_mine_voicelength  = (TextView)view.findViewById(R.id.item_tv_mine_voicelength);
            holder.item_iv_mine_voiceloading = (ImageView)view.findViewById(R.id.item_iv_mine_voiceloading);
            holder.item_tv_other_date = (TextView)view.findViewById(R.id.item_tv_other_date);
            holder.item_iv_other_headicon = (ImageView)view.findViewById(R.id.item_iv_other_headicon);
            holder.item_tv_other_contents = (TextView)view.findViewById(R.id.item_tv_other_contents);
            holder.item_rl_other_voice = (RelativeLayout)view.findViewById(R.id.item_rl_other_voice);
            holder.item_tv_other_voicelength = (TextView)view.findViewById(R.id.item_tv_other_voicelength);
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }
        // rebound on every call so recycled rows report their current position
        holder.item_rl_mine_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is looked up at tap time, so it arrives as null if the list has been
                // cleared since the row was bound.
                if (chatAdapterClickListener != null) {
                    chatAdapterClickListener.chatAdapterOnVoiceItemClick(position,(ImMessageBean.MessageItem) getItem(position));
                }
            }
        });
        holder.item_rl_other_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatAdapterClickListener != null) {
                    chatAdapterClickListener.chatAdapterOnVoiceItemClick(position,(ImMessageBean.MessageItem) getItem(position));
                }
            }
        });
        if(messages != null){
            ImMessageBean.MessageItem messageItem = messages.get(position);
            int sendType = messageItem.getSendtype();
            int msgType = messageItem.getType();
            // Send type 1 shows the sent side and any other value shows the received side. Both
            // branches set the visibility of both layouts, because a recycled row may have shown
            // the other side.
            if (sendType == 1) {//发的
                holder.item_tl_other.setVisibility(View.GONE);
                holder.item_rl_mine.setVisibility(View.VISIBLE);
                // Type 1 is text; any other type is shown as voice.
                if(msgType == 1){
                    holder.item_rl_mine_voice.setVisibility(View.GONE);
                    holder.item_tv_mine_contents.setVisibility(View.VISIBLE);
                    holder.item_tv_mine_contents.setText(messageItem.getContent());
                }else{
                    holder.item_rl_mine_voice.setVisibility(View.VISIBLE);
                    holder.item_tv_mine_contents.setVisibility(View.GONE);
                    // The loading indicator is hidden every time a sent voice message is bound.
                    holder.item_iv_mine_voiceloading.setVisibility(View.GONE);
                    // The sent side shows the stored length directly, followed by two single
                    // quotes, so a length of 5 shows 5''.
                    holder.item_tv_mine_voicelength.setText(messageItem.getLength() + "''");
                }
                holder.item_tv_mine_date.setText(messageItem.getCreated_at());
            } else {
                holder.item_tl_other.setVisibility(View.VISIBLE);
                holder.item_rl_mine.setVisibility(View.GONE);
                if(msgType == 1){
                    holder.item_rl_other_voice.setVisibility(View.GONE);
                    holder.item_tv_other_contents.setVisibility(View.VISIBLE);
                    // Unlike the sent side, the received side also hides its length label for
                    // text, so the voice branch must show it again when a row is reused.
                    holder.item_tv_other_voicelength.setVisibility(View.GONE);
                    holder.item_tv_other_contents.setText(messageItem.getContent());
                }else {
                    holder.item_rl_other_voice.setVisibility(View.VISIBLE);
                    holder.item_tv_other_contents.setVisibility(View.GONE);
                    holder.item_tv_other_voicelength.setVisibility(View.VISIBLE);
                    // The received side derives the length from the size by integer division by
                    // 32000: a size of 96000 gives 3, and any size under 32000 gives 0.
                    int length = messageItem.getSize() / 32000;
                    holder.item_tv_other_voicelength.setText(length + "''");
                }
                holder.item_tv_other_date.setText(messageItem.getCreated_at());
            }
        }

        return view;
    }

    @Override
    public void onClick(View view) {

    }

    public static class ViewHolder{
        private RelativeLayout item_rl_mine;
        private RelativeLayout item_tl_other;
        private TextView item_tv_mine_date;
        private ImageView item_iv_mine_headicon;
        private TextView item_tv_mine_contents;
        private RelativeLayout item_rl_mine_voice;
        private TextView item_tv_mine_voicelength;
        private ImageView item_iv_mine_voiceloading;
        private TextView item_tv_other_date;
        private ImageView item_iv_other_headicon;
        private TextView item_tv_other_contents;
        private RelativeLayout item_rl_other_voice;
        private TextView item_tv_other_voicelength;
    }
}
