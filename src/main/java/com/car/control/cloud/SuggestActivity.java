/*
 * Collects feedback text and an optional contact and posts them to the feedback service. The send
 * button checks the input and the login state on the main thread, then SendThread runs
 * sendFeedback off it. sendFeedback builds the JSON body and calls postToServer, whose callback
 * parses the reply. Results come back only as handler messages 100 (sent) and 101 (failed), so all
 * widget and toast work stays on the main thread.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.car.control.BaseActivity;
import com.car.control.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestActivity extends BaseActivity {

	private EditText feedbackInput;
	private EditText contactInput;
	private Button sendButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);

        ActionBar actionBar = getActionBar();
		if (actionBar != null) {
		    Drawable drawable = getResources().getDrawable(R.drawable.action_bar);
            actionBar.setBackgroundDrawable(drawable);
            setActionBarMidtitleAndUpIndicator(this, 
            		getString(R.string.setting_suggest),
            		getString(R.string.setting_fragment)
            		);
        }
		
		feedbackInput = (EditText)findViewById(R.id.suggest_edit);
		contactInput = (EditText)findViewById(R.id.contact_edit);
		sendButton = (Button)findViewById(R.id.suggest_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before validating, so it closes even when the send is
				// rejected below.
				imm.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
				String feedback = feedbackInput.getText().toString();
				String contact = contactInput.getText().toString();
				// Only an exactly empty string is rejected; text made of spaces is sent.
				if (feedback.equals("")) {
					Toast.makeText(SuggestActivity.this, getString(R.string.setting_suggest_blank), Toast.LENGTH_SHORT).show();
					return ;
				}
	            if(!CloudConfig.getAccountSettings().isLoggedIn()){
	            	Toast.makeText(SuggestActivity.this, getString(R.string.setting_suggest_need_login), Toast.LENGTH_SHORT).show();
	            	return ;
	            }
				Toast.makeText(SuggestActivity.this, getString(R.string.setting_suggest_sending), Toast.LENGTH_SHORT).show();
				// Network I/O is not allowed on the Android main thread, so each tap starts a new
				// thread. Each tap while a send is pending starts another one.
				new SendThread(feedback, contact).start();
			}
		});
	}
	
	private class SendThread extends Thread {
		private String content;
		private String contact;
		
		public SendThread(String content, String contact) {
			this.content = content;
			this.contact = contact;
		}
		
		@Override
		public void run() {
			sendFeedback(content, contact);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        }
        return true;
    }
    
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * even though SendThread sends the messages.
     */
    private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case 100:
				Toast.makeText(SuggestActivity.this, getString(R.string.setting_suggest_thanks), Toast.LENGTH_SHORT).show();
				// The inputs are cleared only on success, so after a failure the same text can be
				// sent again.
				feedbackInput.setText("");
				contactInput.setText("");
				break;
			case 101:
				Toast.makeText(SuggestActivity.this, getString(R.string.setting_suggest_failed), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
    	}
    };
    
    /**
     * code is the HTTP status, or -1 for any transport or length failure, in which case response
     * is null. Only the first length bytes of response are valid.
     */
    interface FeedbackCallback {
        void onResponse(int code, byte[] response, int length);
    }
   
    private void sendFeedback(String suggest, String contact) {
    	
        JSONObject content = new JSONObject();
        try {
            // If building the body throws, nothing is sent and the handler gets no message, so no
            // result toast appears.
            content.put("from",  CloudConfig.getAccountSettings().unionId);
            content.put("username", CloudConfig.getAccountSettings().nickname);
            content.put("content", suggest);
            content.put("cellphone", contact);
        } catch (JSONException e) {
            Log.e("CarSvc_SuggestActivity", "feedbackadd  json err:", e);
            return;
        }
        
        postToServer("feedbackadd", content, new FeedbackCallback() {
            @Override
            public void onResponse(int code, byte[] response, int length) {
                try {
                    String s = (response == null) ? "null" : new String(response, 0, length);
                    // Success needs HTTP 200, a JSON body and ret equal to 0; a missing ret counts
                    // as -1. Every other path, including parse errors, falls through to message
                    // 101.
                    if (code == HttpURLConnection.HTTP_OK && response != null) {
                        JSONObject json = new JSONObject(s);
                        int retId = json.optInt("ret", -1);
                        if (retId == 0) {
                            handler.sendEmptyMessage(100); // OK
                            return;
                        } else {
                            Log.w("CarSvc_SuggestActivity", "feedbackadd err:" + s);
                        }
                    }
                } catch (Exception e) {
                    Log.w("CarSvc_SuggestActivity", "feedbackadd exception:", e);
                }
                handler.sendEmptyMessage(101); // Error
            }
        });
    }
    
    private void postToServer(String service, JSONObject content, FeedbackCallback callback) {
        String api = "api/";
        String cmd;
        // The body is the service name followed directly by the JSON text, with no separator, for
        // example feedbackadd{"content":...}.
        cmd = service + content.toString();
        
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://ota.example:10000/" + api);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // getBytes uses the platform default charset. The fixed length must be this byte
            // count, not the string length, because non-ASCII text takes more than one byte per
            // character.
            byte[] body = cmd.getBytes();
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.flush();

            // getContentLength is -1 when the reply has no length header, which leads to the
            // failure path below. Only replies of 1 to 16383 bytes are read.
            int contentLength = conn.getContentLength();
            
            if (contentLength > 0 && contentLength < 16 * 1024) {
                byte[] responseBuffer = new byte[16 * 1024];
                InputStream input = conn.getInputStream();
                int bytesReaded = 0;
                int offset = 0;
                // read may return fewer bytes than asked, so the loop runs until contentLength
                // bytes have arrived or the stream ends. For example, a 20-byte reply read as 12
                // then 8 bytes ends with offset 20.
                do {
                    bytesReaded = input.read(responseBuffer, offset, responseBuffer.length - offset);
                    if (bytesReaded <= 0) {
                        break;
                    }
                    offset += bytesReaded;
                } while (offset < contentLength);
                
                // A stream that ends early reports -1 instead of passing on a partial body.
                if (offset != contentLength) {
                    callback.onResponse(-1, null, 0);
                    Log.w("CarSvc_SuggestActivity", "Unmatch ContentLength:" + contentLength + ",read:" + offset);
                    return;
                }
                
    
                Log.d("CarSvc_SuggestActivity", "Read ContentLength:" + contentLength);
                callback.onResponse(conn.getResponseCode(), responseBuffer, offset);
                return;
            }
            callback.onResponse(-1, null, 0);
            Log.e("CarSvc_SuggestActivity", "ContentLength:" + contentLength + " err");
        } catch (Exception e) {
            Log.w("CarSvc_SuggestActivity", "callAPIServer err:", e);
            callback.onResponse(-1, null, 0);
        } finally {
            // Runs on every path, after the callback has already been called.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
