/*
 * Shows the messages of one thread, oldest at the top and newest at the bottom, and lets the user
 * reply. bindViews reads threadId from the arguments and starts AsyncGetMessages with
 * lastMessageID "0" for the newest batch; each later tap on the header row sets lastMessageID to
 * the first message's id and fetches an older batch, which is inserted at the top. The first
 * message's employeeId is kept and sent with each reply by AsyncSendMessage, whose returned
 * message is appended at the bottom. Both task types share the progressDialog field, and
 * onDestroyView cancels whichever is running.
 */
package com.mitaza.mbloads.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.MessageDetailAdapter;
import com.mitaza.mbloads.model.MessageBoardModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetThreadMessages;
import com.mitaza.mbloads.webservices.WSSendMessage;

import java.util.ArrayList;

/**
 * This Fragment shows details of a particular message thread.
 */
public class MessageDetailFragment extends BaseFragment {
    /**
     * The load-more text inside lvHeaderView; its clicks reach onClick, which fetches the next
     * older batch.
     */
    private TextView tvLoadMore;
    private EditText etMessage;
    private Button btnReply;
    /**
     * Each task is kept so its call method can tell whether one is running and onDestroyView can
     * cancel it; a finished task is replaced, as an AsyncTask runs only once.
     */
    private AsyncGetMessages asyncGetMessages;
    private AsyncSendMessage asyncSendMessage;
    private ArrayList<MessageBoardModel> messageList;
    private MessageDetailAdapter adapter;
    private ProgressDialog progressDialog;
    private ListView lvMessages;
    /**
     * The header row holding tvLoadMore: hidden until the first batch, shown after a batch of 10
     * or more, and removed after a smaller or empty batch.
     */
    private View lvHeaderView;
    private String threadId;
    /**
     * Copied from the first message after each successful load and sent with every reply; it stays
     * null until a load returns messages.
     */
    private String employeeId;
    /**
     * Passed to WSGetThreadMessages; "0" requests the newest batch, and getNextListBundle replaces
     * it with the id of the first message in the list.
     */
    private String lastMessageID = "0";
    private long mLastClickTime = 0;

    public MessageDetailFragment() {
        // Required empty public constructor
    }

    private class AsyncGetMessages extends
            AsyncTask<Void, Void, Void> {
        private WSGetThreadMessages wsGetThreadMessages;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shared with AsyncSendMessage, so the field points at the spinner of whichever task
            // started last.
            progressDialog = new ProgressDialog(getActivity());

            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            wsGetThreadMessages = new WSGetThreadMessages(getActivity());
            wsGetThreadMessages.executeService(lastMessageID, threadId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!isCancelled()) {
                if (wsGetThreadMessages.getStatus() == WSConstants.STATUS_SUCCESS) {
                    if (wsGetThreadMessages.getMessageList() != null) {

                        // Inserted at index 0 so an older batch lands above the messages already
                        // shown; on the first load the list is empty, so it simply holds the
                        // batch.
                        messageList.addAll(0,
                                wsGetThreadMessages.getMessageList());

                        // Each successful batch with a list lowers the application's new-message
                        // count by one, stopping at zero.
                        MbLoads application = (MbLoads)getActivity().getApplication();
                        int newMessageCount = application.getNewMessageCount();
                        if(newMessageCount>0) {
                            application.setNewMessageCount(--newMessageCount);
                        }


                        // A batch of 10 or more shows the header so older messages can be asked
                        // for; fewer removes it, and it is added again only when bindViews builds
                        // a new view. Example: 10 shows it, 7 removes it.
                        if (wsGetThreadMessages.getMessageList().size() >= 10) {
                            lvHeaderView.setVisibility(View.VISIBLE);
                        } else {
                            lvMessages.removeHeaderView(lvHeaderView);
                        }

                        adapter.notifyDataSetChanged();

                        // The first message is the oldest in the list, and its employee id is used
                        // for replies.
                        if(messageList.size()>0) {
                            employeeId = messageList.get(0).getEmployeeId();
                        }


                        // Only the first load scrolls to the newest message; loads of older
                        // batches leave the position alone.
                        if(lastMessageID.equalsIgnoreCase("0")) {
                            lvMessages.setSelection(adapter.getCount() - 1);
                        }
                    } else {
                        // A success with no list means no older messages, so the load-more header
                        // goes.
                        lvMessages.removeHeaderView(lvHeaderView);
                    }

                } else if (wsGetThreadMessages.getStatus() == WSConstants.STATUS_FAIL) {
                    // Logout and suspended codes get the logout dialog; any other failure code
                    // shows the server's message.
                    if (wsGetThreadMessages.getCode()==WSConstants.STATUS_LOGOUT||wsGetThreadMessages.getCode()==WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(getActivity(),
                                getString(R.string.app_name),
                                wsGetThreadMessages.getMessage());
                    }
                    else {
                        Utils.displayDialog(getActivity(),
                                getString(R.string.app_name),
                                wsGetThreadMessages.getMessage());
                    }
                } else {
                    Utils.displayDialog(getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.alert_error_occurred));
                }

            }
        }

    }

    /**
     * A RUNNING fetch falls through both branches, so a tap on load more during a fetch starts
     * nothing.
     */
    private void callAsyncGetMessages() {
        if (asyncGetMessages != null
                && asyncGetMessages.getStatus() == AsyncTask.Status.PENDING) {
            asyncGetMessages
                    .execute();
        } else if (asyncGetMessages == null
                || asyncGetMessages.getStatus() == AsyncTask.Status.FINISHED) {
            asyncGetMessages = new AsyncGetMessages();
            asyncGetMessages.execute();
        }
    }


    private class AsyncSendMessage extends
            AsyncTask<String, Void, Void> {
        private WSSendMessage wsSendMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());

            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            wsSendMessage = new WSSendMessage(getActivity());
            // params[0] is the trimmed reply text; threadId and employeeId are read from the
            // fields when the task runs.
            wsSendMessage.executeService(params[0], threadId,employeeId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!isCancelled()) {
                if (wsSendMessage.getStatus() == WSConstants.STATUS_SUCCESS) {
                    if (wsSendMessage.getMessageModel() != null) {

                        // The sent message is appended at the bottom and the field cleared only on
                        // success, so the text stays in the box after a failure.
                        messageList.add(wsSendMessage.getMessageModel());
                        adapter.notifyDataSetChanged();

                        etMessage.setText("");
                        lvMessages.setSelection(adapter.getCount() - 1);
                    }

                } else if (wsSendMessage.getStatus() == WSConstants.STATUS_FAIL) {
                    if (wsSendMessage.getCode()==WSConstants.STATUS_LOGOUT||wsSendMessage.getCode()==WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(getActivity(),
                                getString(R.string.app_name),
                                wsSendMessage.getMessage());
                    }
                    else {
                        Utils.displayDialog(getActivity(),
                                getString(R.string.app_name),
                                wsSendMessage.getMessage());
                    }
                } else {
                    Utils.displayDialog(getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.alert_error_occurred));
                }

            }
        }

    }

    /**
     * The text is read and trimmed when the task starts; while a send is RUNNING another tap on
     * reply sends nothing.
     */
    private void callAsyncSendMessage() {
        if (asyncSendMessage != null
                && asyncSendMessage.getStatus() == AsyncTask.Status.PENDING) {
            asyncSendMessage
                    .execute(etMessage.getText().toString().trim());
        } else if (asyncSendMessage == null
                || asyncSendMessage.getStatus() == AsyncTask.Status.FINISHED) {
            asyncSendMessage = new AsyncSendMessage();
            asyncSendMessage
                    .execute(etMessage.getText().toString().trim());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message_detail,
                container, false);
        bindViews(view);
        return view;
    }

    @Override
    protected void bindViews(View view) {

        final TextView tvCount = (TextView) view
                .findViewById(R.id.actionbar_with_toggle_tv_notification_count);
        final TextView tvTitle = (TextView) view
                .findViewById(R.id.actionbar_with_toggle_tv_title);
        ImageButton ibBack = (ImageButton) view
                .findViewById(R.id.actionbar_with_back_ib_back);
        ImageButton ibNotification = (ImageButton) view
                .findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton ibMessage = (ImageButton) view
                .findViewById(R.id.actionbar_with_toggle_ib_message);
        ImageButton ibCreateMessage = (ImageButton) view
                .findViewById(R.id.actionbar_with_toggle_ib_createMsg);

        tvTitle.setText(getActivity().getResources().getString(
                R.string.message_board_header_title));
        ibNotification.setVisibility(View.INVISIBLE);
        tvCount.setVisibility(View.INVISIBLE);
        ibMessage.setVisibility(View.GONE);
        ibCreateMessage.setVisibility(View.INVISIBLE);
        ibCreateMessage.setOnClickListener(this);
        ibBack.setOnClickListener(this);

        lvMessages = (ListView) view
                .findViewById(R.id.fragment_message_detail_lv_messages);
        etMessage = (EditText) view
                .findViewById(R.id.fragment_message_detail_et_message);
        btnReply = (Button) view
                .findViewById(R.id.fragment_message_detail_btn_reply);
        // Reply taps go to onClick, which checks the text and the network before sending.
        btnReply.setOnClickListener(this);

        lvMessages.setDrawSelectorOnTop(true);

        lvHeaderView = LayoutInflater.from(getActivity()).inflate(
                R.layout.row_message_list_header, null);

        tvLoadMore = (TextView) lvHeaderView
                .findViewById(R.id.row_message_list_header_tv);
        // The header is added before setAdapter, which ListView needs on older Android versions;
        // it stays hidden until the first batch decides.
        lvMessages.addHeaderView(lvHeaderView);
        lvHeaderView.setVisibility(View.GONE);
        tvLoadMore.setOnClickListener(this);
        setAdapter();

        // Without arguments there is no threadId and nothing is loaded.
        if (getArguments() != null) {
            threadId = getArguments().getString("threadId");
            // A recreated view starts again from the newest page, as the list above is new.
            lastMessageID = "0";

            if (Utils.isNetworkAvailable(getActivity())) {
                callAsyncGetMessages();
            } else {
                Utils.displayDialog(getActivity(), getString(R.string.app_name),
                        getString(R.string.alert_no_internet));
            }
        }

    }

    private void getNextListBundle() {
        if (messageList != null && messageList.size() > 0) {
            // The first message's id becomes the cursor for the older batch; an empty list sends
            // no request.
            lastMessageID = messageList.get(0).getMessageId();

            if (Utils.isNetworkAvailable(getActivity())) {
                callAsyncGetMessages();
            } else {
                Utils.displayDialog(getActivity(), getString(R.string.app_name),
                        getString(R.string.alert_no_internet));
            }
        }
    }

    private void setAdapter() {
        // A fresh list per view, which is why bindViews resets lastMessageID to "0".
        messageList = new ArrayList<MessageBoardModel>();
        adapter = new MessageDetailAdapter(getActivity(), messageList);
        lvMessages.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        // Debounce: a tap within MAX_CLICK_INTERVAL of the last accepted one is ignored.
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (v == btnReply) {
            // Blank or whitespace-only text is not sent.
            if (!TextUtils.isEmpty(etMessage.getText().toString().trim())) {
                if (Utils.isNetworkAvailable(getActivity())) {
                    callAsyncSendMessage();
                } else {
                    Utils.displayDialog(getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.alert_no_internet));
                }
            }
        } else if (v == tvLoadMore) {
            getNextListBundle();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Cancelled tasks get onCancelled instead of onPostExecute, so neither a late fetch nor a
        // late send touches the destroyed view.
        if (asyncGetMessages != null
                && asyncGetMessages.getStatus() == AsyncTask.Status.RUNNING) {
            asyncGetMessages.cancel(true);
        }

        if (asyncSendMessage != null
                && asyncSendMessage.getStatus() == AsyncTask.Status.RUNNING) {
            asyncSendMessage.cancel(true);
        }
    }

}
