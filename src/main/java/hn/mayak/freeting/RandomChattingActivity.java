/*
 * Runs a random one-to-one chat screen: on create it empties the shared chat list, asks Network to
 * find a room, and reacts to FINDING, MATCHING_OK, MATCHING_FAIL and QUIT messages on a UI-thread
 * handler. While the screen is resumed, an UpdateThread loops every 100 ms, posting queued text
 * messages over HTTP and fetching new ones from lastRcvIndex whenever bHavetoUpdate is set by the
 * heartbeat socket or by a 10-second timer. Fetched messages are merged into the list on the UI
 * thread by UpdateSendMsg, one runnable per message. HeartbeatSender holds a line-based TCP
 * socket, logs in with the session id, raises bHavetoUpdate on any incoming line and restarts
 * itself after failures. Photos go from gallery or camera through ImageSelectorActivity to a
 * rounded thumbnail row and a resized upload, and release runs exitChatting once when the activity
 * finishes.
 */
package hn.mayak.freeting;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentanix.adlib.AdlibActivity;

import hn.mayak.freeting.asynchttp.HttpConnection;
import hn.mayak.freeting.customview.MessageListView;
import hn.mayak.freeting.global.FileUpload;
import hn.mayak.freeting.global.Network;
import hn.mayak.freeting.global.RdValue;
import hn.mayak.freeting.msgadapter.ChatMessage;
import hn.mayak.freeting.msgadapter.RdMessageAdapter;
import hn.mayak.freeting.msgadapter.SendingMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;

public class RandomChattingActivity extends AdlibActivity {

	/**
	 * Chosen from the device language in onCreate before being handed to the ad library.
	 */
	private String ADLIB_KEY;
	/**
	 * PICK_IMAGE and TAKE_IMAGE both lead to ImageSelectorActivity, whose result comes back under
	 * PICK_IMAGE_OK.
	 */
	private static final int PICK_IMAGE = 1;
	private static final int TAKE_IMAGE = 2;
	private static final int PICK_IMAGE_OK = 3;

	private RdMessageAdapter m_adapter = null;
	/**
	 * Shared between the UI thread (sendMessage, resend) and UpdateThread; every access is
	 * synchronized on the list itself.
	 */
	private ArrayList<SendingMessage> mSendQueue = new ArrayList<SendingMessage>();
	private Button photoBtn;
	public MessageListView listView;
	private EditText input = null;
	private String clipboard = null;
	/**
	 * Set by setFailedCM before the status menu opens; context items 4, 5 and 6 act on it and then
	 * reset it to null.
	 */
	private ChatMessage failedCM = null;

	private Handler oHandler = null;
	/**
	 * Index of the last merged message, sent as "idx" when polling; set by UpdateSendMsg and reset
	 * to 0 on QUIT so a new room starts over.
	 */
	public int lastRcvIndex = 0;
	/**
	 * True while UpdateSendMsg edits mArray on the UI thread; UpdateThread neither sends nor polls
	 * while it is set.
	 */
	public boolean bProcessing = false;
	String selectedImagePath = null;
	protected boolean bReleased = false;
	private ArrayList<ChatMessage> mArray;

	protected HeartbeatSender hbThread;
	protected UpdateThread tmThread;
	/**
	 * Raised by HeartbeatSender on any incoming line or by UpdateThread when the timer expires;
	 * cleared just before a poll.
	 */
	protected boolean bHavetoUpdate = false;
	/**
	 * Time in ms before which no timed poll happens; 0 makes the next UpdateThread loop poll at
	 * once.
	 */
	protected long nextAccess = 0;

	int widthSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.random_chatting);

		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.equals("ko")) {
			ADLIB_KEY = "YOUR_ADLIB_KEY_KO";
		} else {
			ADLIB_KEY = "YOUR_ADLIB_KEY";
		}

		setAdlibKey(ADLIB_KEY);
		setAdsContainer(R.id.ads);

		input = (EditText) findViewById(R.id.input_msg);
		listView = (MessageListView) findViewById(R.id.message);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(null);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setPaintFlags(titleView.getPaintFlags()
				| Paint.FAKE_BOLD_TEXT_FLAG);

		photoBtn = (Button) findViewById(R.id.photo);
		Display display = getWindowManager().getDefaultDisplay();
		widthSize = display.getWidth();

		// The singleton list is emptied and then used directly, so the adapter, mArray and RdValue
		// all hold the same list object and no rows from an earlier session remain.
		RdValue.getInstance().mArrChatting.clear();
		mArray = RdValue.getInstance().mArrChatting;
		m_adapter = new RdMessageAdapter(this, 0, mArray, widthSize);

		listView.setAdapter(m_adapter);

		// Network posts match states to this handler; it is created on the UI thread, so each case
		// may touch the adapter directly.
		oHandler = new Handler() {
			public void handleMessage(Message m) {
				try {
					switch (m.what) {
					case Network.FINDING:
						m_adapter.addComment(getString(R.string.finding));
						break;
					// The matched text comes in m.obj, and the heartbeat socket is only started
					// once a room exists.
					case Network.MATCHING_OK:
						String cText = (String) m.obj;
						m_adapter.addComment(cText);
						hbThread = new HeartbeatSender();
						hbThread.start();
						break;
					case Network.MATCHING_FAIL:
						m_adapter.addComment(getString(R.string.match_fail));
						break;
					// Only acts while a room is open: stops the heartbeat, leaves the room and
					// resets the index and flags so nothing keeps polling the old room.
					case Network.QUIT:
						if (RdValue.getInstance().isChatting()) {
							m_adapter.addComment(getString(R.string.quit));
							bHavetoUpdate = false;
							if(hbThread != null) {
								hbThread.interrupt();
								hbThread = null;
							}
							RdValue.getInstance().exitRoom();
							bProcessing = false;
							lastRcvIndex = 0;
						}
						break;
					}
				} catch (Exception e) {
				}
			}
		};

		Network.getInstance().findRoom(this, oHandler);

		registerForContextMenu(photoBtn);
		photoBtn.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(getString(R.string.menu_title));
				// Item ids 7 and 8 are handled in onContextItemSelected as gallery and camera.
				menu.add(0, 7, 1, getString(R.string.menu7));
				menu.add(0, 8, 2, getString(R.string.menu8));
			}
		});

		photoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPhoto(photoBtn);
			}
		});

		// The menu therefore only opens through the click handler, which checks that a chat is in
		// progress.
		photoBtn.setLongClickable(false);
	}

	// go back
	public void goBack(View v) {
		// Leaving is only confirmed while a room is open; otherwise the screen closes at once.
		if (RdValue.getInstance().isChatting()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.real_exit))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNegativeButton(getString(R.string.cancel), null)
					.show();
		} else {
			finish();
		}
	}

	// send Photo
	public void sendPhoto(View v) {
		// Before a match, the photo button only adds a "not yet" comment to the list.
		if (!RdValue.getInstance().isChatting()) {
			try {
				String cmt = getString(R.string.not_yet);
				m_adapter.addComment(cmt);
			} catch (Exception e) {
			}
		} else {
			openContextMenu(v);
		}
	}

	public void showGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		try {
			startActivityForResult(intent, PICK_IMAGE);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.fail), Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			startActivityForResult(intent, TAKE_IMAGE);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.fail), Toast.LENGTH_SHORT)
					.show();
		}
	}

	// send Message
	public void sendMessage(View v) {
		if (!RdValue.getInstance().isChatting()) {
			String cmt = getString(R.string.not_yet);
			m_adapter.addComment(cmt);
		} else {
			// Empty or whitespace-only input is ignored.
			String my_msg = input.getText().toString();
			if (my_msg.equals("") || my_msg == null
					|| my_msg.trim().equals("")) {
			} else {
				// A fresh ObjectId string is used both as the local row id and as "mid" sent to
				// the server, so getSentMessage can find the row later to set its OK or FAIL
				// state.
				String id = new ObjectId().toString();
				mArray.add(new ChatMessage(id, "T", my_msg, "me", true));
				updateList();
				input.setText("");
				// The row is shown at once; the HTTP post happens later in UpdateThread, which
				// drains this queue.
				synchronized (mSendQueue) {
					SendingMessage sm = new SendingMessage(id, my_msg);
					mSendQueue.add(sm);
				}
			}
		}
	}

	public void updateList() {
		try {
			m_adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	// hide Keyboard
	public void hideKeyboard(View v) {
		// Hides the soft keyboard using the input field's window token.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == RESULT_OK) {
				if (requestCode == PICK_IMAGE) {
					// For the gallery, the file path is resolved now and kept in
					// selectedImagePath, because the PICK_IMAGE_OK step reads it rather than
					// anything returned by the selector.
					Uri selectedImageUri = data.getData();
					selectedImagePath = getPath(selectedImageUri);
					Intent intent1 = new Intent(this, ImageSelectorActivity.class);
					intent1.putExtra("imguri", selectedImageUri);
					startActivityForResult(intent1, PICK_IMAGE_OK);
				} else if (requestCode == TAKE_IMAGE) {
					// The newest row in the external image store is taken as the captured photo;
					// its file path is kept and turned back into a content URI for the selector.
					Uri capturedUri = getLastCaptureImageUri();
					selectedImagePath = capturedUri.toString();
					Uri imgUri = getContentUri(capturedUri);
					Intent intent1 = new Intent(this, ImageSelectorActivity.class);
					intent1.putExtra("imguri", imgUri);
					startActivityForResult(intent1, PICK_IMAGE_OK);
				} else if (requestCode == PICK_IMAGE_OK) {
					// Builds the thumbnail first so its size, converted to dp, can go both into
					// the row and into the upload request under the same id.
					if (selectedImagePath != null) {
						String id = new ObjectId().toString();
  						Thumnail th = new Thumnail();
						m_adapter.put(id, th.getThumImage(selectedImagePath));
						mArray.add(new ChatMessage(id, "I", selectedImagePath, pxToDp(th.mWidth), pxToDp(th.mHeight), "me", true));
						uploadImage(selectedImagePath, id, pxToDp(th.mWidth), pxToDp(th.mHeight));
						updateList();
					}
				}
			}
		} catch (Exception e) {
			// Any failure on the way, such as a null intent or no matching media row, ends here
			// with a short "fail" toast.
			Toast.makeText(this, getString(R.string.fail), Toast.LENGTH_SHORT).show();
		}
	}

	private Uri getLastCaptureImageUri() {
		Uri uri = null;
		final String[] IMAGE_PROJECTION = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID };
		Cursor cursorImages = null;
		try {
			// No sort order is given, so "last" is whatever row the provider returns last; column
			// 0 is the DATA file path.
			cursorImages = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null, null);
			if (cursorImages != null && cursorImages.moveToLast()) {
				uri = Uri.parse(cursorImages.getString(0));
				cursorImages.getInt(1);
			}
		} catch (Exception e) {
		} finally {
			if (cursorImages != null) {
				cursorImages.close();
			}
		}
		return uri;
	}

	public Uri getContentUri(Uri fileUri) {
		String filePath = fileUri.getPath();
		// Looks up the media row whose _data equals the file path; column 0 of the full row is
		// read as the id and appended to the external images URI.
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[] { filePath }, null);
		c.moveToNext();
		int id = c.getInt(0);
		c.close();
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		return uri;
	}

	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		String s = null;
		// Returns null when the query gives no cursor; otherwise reads the DATA column of the
		// first row.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			s = cursor.getString(column_index);
		}
		return s;
	}

	public void uploadImage(String filepath, final String id, int w, int h) {
		// The upload sends a resized and EXIF-rotated copy, while the row keeps the original file
		// path.
		Bitmap bmp = getResizedImage(filepath);
		Handler fHandler = new Handler() {
			// What 1 means is inferred from the handler: it marks the row OK, and 2 marks it FAIL.
			// Both clear nextAccess so the next UpdateThread loop polls at once.
			public void handleMessage(Message m) {
				switch (m.what) {
				case 1:
					try {
						ChatMessage m1 = m_adapter.getSentMessage(id);
						if (m1 != null) {
							m1.setSType("OK");
						}
					} catch (Exception e) {
					}
					resetNextAccess();
					updateList();
					break;
				case 2:
					try {
						ChatMessage m1 = m_adapter.getSentMessage(id);
						if (m1 != null) {
							m1.setSType("FAIL");
						}
					} catch (Exception e) {
					}
					resetNextAccess();
					updateList();
					break;
				}
			}
		};
		new FileUpload(fHandler, Network.URL_UPLOAD_IMAGE, bmp, RdValue.getInstance().getSID(),
				RdValue.getInstance().getRoomNo(), id, w, h);
	}

	// context menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items 1 to 3 act on the text set by setClipboard, 4 to 6 on failedCM, and 7 and 8 start
		// a photo pick.
		switch (item.getItemId()) {
		// copy
		case 1:
			try {
				ClipboardManager cbManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				cbManager.setText(clipboard);
			} catch (Exception e) {
			}
			clipboard = null;
			break;
		// share
		case 2:
			Intent msg = new Intent(Intent.ACTION_SEND);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(Intent.EXTRA_TEXT, clipboard);
			msg.setType("text/plain");
			startActivity(msg);
			clipboard = null;
			break;
		// cancel
		case 3:
			clipboard = null;
			break;
		// status - Resending
		case 4:
			try {
				// A failed text row is queued again under its old id; for an image row, getText
				// holds the file path, so the status is cleared and the same file is uploaded
				// again.
				if (failedCM.getType().equals("T")) {
					SendingMessage sm = new SendingMessage(failedCM.getID(), failedCM.getText());
					synchronized (mSendQueue) {
						mSendQueue.add(sm);
					}
				} else {
					ChatMessage m1 = m_adapter.getSentMessage(failedCM.getID());
					if (m1 != null) {
						m1.setSType("");
					}
					uploadImage(failedCM.getText(), failedCM.getID(), failedCM.getImgWidth(), failedCM.getImgHeight());
					updateList();
				}
			} catch (Exception e) {
			}
			failedCM = null;
			break;
		// status - Cancel
		case 5:
			try {
				// Cancelling a failed row only removes it from the local list.
				mArray.remove(failedCM);
				updateList();
			} catch (Exception e) {
			}
			failedCM = null;
			break;
		// status - return
		case 6:

			failedCM = null;
			break;
		// show gallery
		case 7:
			showGallery();
			break;
		// take photo
		case 8:
			takePhoto();
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * bReleased makes exitChatting run only once. A null oHandler keeps UpdateThread from posting
	 * QUIT afterwards.
	 */
	protected void release() {
		if (!bReleased) {
			bReleased = true;
			Network.getInstance().exitChatting();
			oHandler = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Both worker threads are stopped on every pause and recreated in onResume, so no socket
		// or poll runs while the screen is hidden.
		if(hbThread != null) {
			hbThread.interrupt();
			hbThread = null;
		}
		if(tmThread != null) {
			tmThread.interrupt();
			tmThread = null;
		}
		super.onPause();
		// Leaving the room is tied to finishing, not to a plain pause.
		if (isFinishing()) {
	    	release();
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// UpdateThread always runs while resumed, but the heartbeat is only restarted when a room
		// is already open, matching where MATCHING_OK starts it.
		tmThread = new UpdateThread();
		tmThread.start();
		if (RdValue.getInstance().isChatting()) {
			hbThread = new HeartbeatSender();
			hbThread.start();
		}
	}

	public void setClipboard(String txt) {
		clipboard = txt;
	}

	public void setFailedCM(ChatMessage cm) {
		failedCM = cm;
	}

	/**
	 * The sample size is picked from the longer side, then the decoded image is scaled down to fit
	 * 1024 px and rotated by EXIF. For example, 10000x5000 gives std 10000 and inSampleSize 8, so
	 * it decodes to 1250x625; then 1250 > 1024 gives a scale of 0.8192 and height2 of 512, so the
	 * result is about 1024x512.
	 */
	public Bitmap getResizedImage(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		int rWidth = RandomChattingActivity.getBitmapOfWidth(filePath);
		int rHeight = RandomChattingActivity.getBitmapOfHeight(filePath);
		int std = 0;
		if(rWidth >= rHeight) {
			std = rWidth;
		}
		else {
			std = rHeight;
		}
		
		if(std <= 1024) {
			options.inSampleSize = 1;
		}
		else if(std <= 2048) {
			options.inSampleSize = 2;
		}
		else if(std <= 4096) {
			options.inSampleSize = 4;
		}
		else {
			options.inSampleSize = 8;
		}
		options.inPurgeable = true;
		
 		Bitmap img = BitmapFactory.decodeFile(filePath, options);
		int width = img.getWidth();
        int height = img.getHeight();
        // height after the width-based scaling, used only for the second check
        int height2 = height;
        int newWidth = 1024;
        int newHeight = 1024;
        float scaleWidth = 1;
        float scaleHeight = 1;
        if (width > newWidth) {
			scaleWidth = (float) newWidth / width;
			scaleHeight = scaleWidth;
			height2 = (int) (height2 * scaleHeight);
        }
        // The height check divides by the unscaled height, so it replaces the width-based factor
        // instead of combining with it.
        if (height2 > newHeight) {
			scaleWidth = (float) newHeight / height;
			scaleHeight = scaleWidth;
		}
        
        int orientation = 0;
  		try {
			orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
		}
  		 int angle = 0;
         // Only 90, 180 and 270 degree tags rotate the image; any other or missing orientation
         // leaves the angle at 0.
         if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
        	 angle = 90;
         }
         else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
        	 angle = 180;
         }
         else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
        	 angle = 270;
         }
         Matrix matrix = new Matrix();
         matrix.postScale(scaleWidth,scaleHeight);
         matrix.postRotate(angle);
         // Scale and rotation are applied in a single filtered copy of the whole decoded bitmap.
         Bitmap resizedBitmap = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
        return resizedBitmap;
	}
	
	public static int getBitmapOfWidth(String fileName){
	    int i = 0;
	    try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // Reads only the header, so no pixel memory is allocated; if an exception is thrown, 0
	        // is returned.
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(fileName, options);  
	        i = options.outWidth;
	    } catch (Exception e) {
	        
	    }
	    return i;
	}
	
	public static int getBitmapOfHeight(String fileName){
	    int i = 0;
	    try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(fileName, options);
	        i = options.outHeight;
	    } catch (Exception e) {
	        
	    }
	    return i;
	}

	/**
	 * Paints an opaque rounded rectangle with a 15 px radius, then draws the bitmap with SRC_IN so
	 * that only pixels inside the rectangle are kept and the corners stay transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff000000;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 15;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
 		return output;
	}

	public int dpToPx(int dp) {
		// Rounds to the nearest pixel: at density 1.5, 80 dp gives 120.5, which becomes 120.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	public int pxToDp(int pxValue) {
		float scale = getResources().getDisplayMetrics().density;
		// Truncates rather than rounds: at density 1.5, 121 px gives 80 dp.
		int dp = (int) (pxValue / scale);
		return dp;
	}

	protected void resetNextAccess() {
		nextAccess = 0;
	}

	protected void updateNextAccess() {
		// After each poll, the next timed poll is due 10 seconds later unless something clears
		// nextAccess first.
		nextAccess = System.currentTimeMillis() + 10000;
	}

	protected boolean needToUpdate() {
		if (nextAccess < System.currentTimeMillis())
			return true;
		else
			return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bProcess = false;
		// Back is consumed and a confirm dialog is shown only while chatting; otherwise the
		// default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (RdValue.getInstance().isChatting()) {
				bProcess = true;
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(getString(R.string.real_exit))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										finish();
									}
								})
						.setNegativeButton(getString(R.string.cancel), null)
						.show();
			}
		}
		if (bProcess) {
			return bProcess;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posted to the UI thread once per fetched message, in sorted order, so it can edit mArray
	 * while the adapter reads it.
	 */
	protected class UpdateSendMsg implements Runnable {
		ChatMessage imgCm;
		ArrayList<ChatMessage> tmp = new ArrayList<ChatMessage>();
		ChatMessage cMsg;

		UpdateSendMsg(ChatMessage cm) {
			cMsg = cm;
		}

		public void run() {
			bProcessing = true;
			// Walks backward so removals don't shift rows not yet visited. A stored row with the
			// same index is replaced by the incoming copy; every temporary row is taken out, and
			// those not yet OK are kept in tmp to be put back after the new message.
			for (int i = mArray.size()-1; i >= 0 ; i--) {
				if(mArray.size() > i) {
					ChatMessage cm = mArray.get(i);
					if (!cm.isTemp()) {
						if (cMsg.getIndex() == cm.getIndex()) {
							mArray.remove(i);
						}
					} else {
						mArray.remove(i);
						if (!cm.getSType().equals("OK")) tmp.add(cm);
					}
				}
			}
			mArray.add(cMsg);
			// limit 150 items
			if (mArray.size() > 150) {
				mArray.remove(0);
			}
			
			// Only messages from the partner ("you") vibrate, for 20 ms.
			if(cMsg.getWho().equals("you")) {
				try {
					Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					v.vibrate(20);
				} catch(Exception e) {}
			}
			

			for (int i = 0; i < tmp.size(); i++) {
				mArray.add(tmp.get(i));
				// limit 150 items
				if (mArray.size() > 150) {
					mArray.remove(0);
				}
			}
			// The next poll asks for messages after this index.
			lastRcvIndex = cMsg.getIndex();
			if (m_adapter != null) {
				m_adapter.notifyDataSetChanged();
			}
			bProcessing = false;
		}
	}

	/**
	 * Runs on the UI thread; it interrupts any current heartbeat and starts a new one.
	 */
	public class ReConnect implements Runnable {

		public void run() {
			if(hbThread != null) {
				hbThread.interrupt();
				hbThread = null;
			}
			hbThread = new HeartbeatSender();
			hbThread.start();
		}
	}
	
	/**
	 * Connects, sends a login line with the session id, then reads lines with a 500 ms timeout.
	 * Any line only raises bHavetoUpdate, since its content is not read.
	 */
	public class HeartbeatSender extends Thread {
		public boolean bConn = false;
		public boolean reConn = false;
		public Socket skClient = null;
		public PrintWriter outToServer = null;
		public BufferedReader inFromServer = null;
		String inputLine = null;

		public void run() {
			// Counts loop passes: it goes from 0 to 11, then a heartbeat is sent on the 12th pass,
			// which is roughly every 6 seconds when reads keep timing out.
			int xflag = 0;
			while (true) {
				if (isInterrupted()) {
					break;
				}
				try {
					if (!this.bConn) {
						this.OnConnect();
						// If it can't connect, it waits 3 seconds, hands off to a fresh thread and
						// exits; reConn stays false, so the block after the loop does not
						// reconnect a second time.
						if (!this.bConn) {
							Thread.sleep(3000);
							runOnUiThread(new ReConnect());
							break;
						}
						reConn = false;
						JSONObject hb = new JSONObject();
					    hb.put("p", "login");
					    hb.put("sid", RdValue.getInstance().getSID());
					    outToServer.println(hb);
						outToServer.flush();
					}
					try {
						inputLine = inFromServer.readLine();
						// A null line means the server closed the stream, so the thread leaves the
						// loop and reconnects after the pause.
						if (inputLine == null) {
							reConn = true;
							break;
						}
						if (inputLine != null) {
							try {
								bHavetoUpdate = true;
							} catch (Exception e) {
							}
						}
					} catch (SocketTimeoutException e) {
					}
					// send a heartbeat every few read cycles
					if (xflag > 10) {
						xflag = 0;
						JSONObject hb = new JSONObject();
					    hb.put("p", "hb");
						outToServer.println(hb);
						outToServer.flush();
					} else xflag++;
					Thread.sleep(1);
				} catch (InterruptedException e) {
					reConn = false;
					interrupt();
					break;
				} catch (Exception e) {
					reConn = true;
					break;
				}
			}
			OnDisconnect();
			if(reConn) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				runOnUiThread(new ReConnect());
			}
		}

		public void OnConnect() {
			if (this.bConn)
				return;
			String srv_addr = RdValue.getInstance().getTcpaServer();
			int port = RdValue.getInstance().getTcpaPort();
			// With no server address configured, no socket is opened and bConn stays false.
			if (srv_addr != null && !srv_addr.equals("")) {
				try {
					this.skClient = new Socket(srv_addr, port);
					// The 500 ms read timeout keeps readLine from blocking forever, so the loop
					// can notice interrupts and send heartbeats.
					this.skClient.setSoTimeout(500);
					this.outToServer = new PrintWriter(this.skClient.getOutputStream(), true);
					this.inFromServer = new BufferedReader(new InputStreamReader(this.skClient.getInputStream()));
					this.bConn = true;
				} catch (UnknownHostException e) {
				} catch (ConnectException e) {
				} catch (IOException e) {
				}

			}
		}

		public void OnDisconnect() {
			try {
				if (this.outToServer != null)
					this.outToServer.close();
				if (this.inFromServer != null)
					this.inFromServer.close();
				this.skClient.close();
				// Resets the connection fields so OnConnect will open a new socket; any error
				// while closing is ignored.
				this.bConn = false;
				this.outToServer = null;
				this.inFromServer = null;
			} catch (UnknownHostException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			}
		}
	}

	private class UpdateThread extends Thread {

		/**
		 * Created in the constructor call made from onResume, so it posts to the UI thread's
		 * looper.
		 */
		Handler h = new Handler();

		UpdateThread() {
		}

		public void getRcvMessages() {
			if (!bProcessing) {
				// The 10-second timer restarts before the request, so a slow or failed poll is not
				// retried at once.
				updateNextAccess();
				String url = Network.URL_RECEIVE;
				UrlEncodedFormEntity p_entity;
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("sid", RdValue.getInstance().getSID()));
				nvps.add(new BasicNameValuePair("idx", Integer.toString(lastRcvIndex)));
				nvps.add(new BasicNameValuePair("room", RdValue.getInstance().getRoomNo()));
				try {
					p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
				} catch (Exception e) {
					return;
				}
				// The reply is parsed first as a JSON array of messages; if that fails, it is
				// parsed as an object carrying a result code.
				String ret = HttpConnection.post2(url, p_entity);
				
				ArrayList<ChatMessage> tmpArr = new ArrayList<ChatMessage>();
				try {
					JSONArray jArr = new JSONArray(ret);
					for (int i=0; i < jArr.length(); i++) {
						JSONObject jsonObject = jArr.getJSONObject(i);
						String id = jsonObject.getString("mid");
						 String type = jsonObject.getString("ty").toUpperCase();
						String txt = jsonObject.getString("msg");
						
						// "date" is epoch milliseconds as a string, formatted with the app's
						// date_format string.
						long lDate = Long.parseLong(jsonObject.getString("date"));
				  		String fmt = RandomChattingActivity.this.getString(R.string.date_format);
				  		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
				  		Date tzDate = new Date(lDate);
						String time = sdf.format(tzDate);
						
						String who = jsonObject.getString("who").toLowerCase();
						int idx = jsonObject.getInt("idx");
						String path = "";
						try {
							path = jsonObject.getString("img");
						} catch (Exception e) {}
						int w = 0, h = 0;
						// Image size arrives in dp and is converted to px; if either value is
						// missing, w is set to 0.
						try {
							w = dpToPx(jsonObject.getInt("w"));
							h = dpToPx(jsonObject.getInt("h"));
						} catch (Exception e) {
							w = 0;
						}
						ChatMessage cm = new ChatMessage(id, type, txt, path, time, who, idx, w, h);
						tmpArr.add(cm);
					}
					// Indexes are compared as strings, so the order goes character by character
					// rather than by numeric value.
					Collections.sort(tmpArr, new CustomComparator());
					for (int i=0; i < tmpArr.size(); i++) {
						ChatMessage cm = tmpArr.get(i);
						// Each message becomes its own UI-thread runnable, applied in sorted
						// order.
						runOnUiThread(new UpdateSendMsg(cm));
					}
					
				} catch(Exception e) {
				}
				try {
					JSONObject j = new JSONObject(ret);
					String res = j.getString("res");
					// A res of -77 sends QUIT, which ends the room just as when the partner
					// leaves.
					if (res.equals("-77")) {
						if (oHandler != null) {
							oHandler.sendEmptyMessage(Network.QUIT);
						}
					}
				} catch (Exception e) {
				}
			}
		}

		public void run() {
			while (true) {
				try {
					if (isInterrupted()) {
						break;
					}
					if (RdValue.getInstance().isChatting()) {
						if (!bProcessing) {
							// The queue is locked only to copy it and to remove what was posted,
							// so sendMessage never waits on the network.
							SendingMessage[] pending;
							// Only the snapshot copy and the final removal hold the lock, so
							// sendMessage is never blocked while a post is in flight.
							synchronized (mSendQueue) {
								pending = mSendQueue.toArray(new SendingMessage[0]);
							}
							for (int i = 0; i < pending.length; i++) {
								SendingMessage sm = pending[i];
								String url = Network.URL_SENDMSG;
								UrlEncodedFormEntity p_entity;
								List <NameValuePair> nvps = new ArrayList <NameValuePair>();
								nvps.add(new BasicNameValuePair("sid", RdValue.getInstance().getSID()));
								nvps.add(new BasicNameValuePair("room", RdValue.getInstance().getRoomNo()));
								nvps.add(new BasicNameValuePair("msg", sm.getMsg()));
								nvps.add(new BasicNameValuePair("mid", sm.getID()));
								try {
									p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
								} catch (Exception e) {
									return;
								}
								String ret = HttpConnection.post2(url, p_entity);
								
								// A null reply marks the row FAIL; any other reply marks it OK and
								// stamps it with local time.
								if (ret == null) {
									ChatMessage m = m_adapter.getSentMessage(sm.getID());
									if (m != null) {
										m.setSType("FAIL");
									}
								} else {
									ChatMessage m = m_adapter.getSentMessage(sm.getID());
									if (m != null) {
										m.setSType("OK");
										String fmt = RandomChattingActivity.this.getString(R.string.date_format);
								  		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
										m.setTime(sdf.format(new Date()));
									}
								}
								// Clearing nextAccess here makes needToUpdate true just below, so
								// each send is followed by a poll in the same loop.
								resetNextAccess();
								h.post(new Runnable() {
									public void run() {
										updateList();
									}
								});
								synchronized (mSendQueue) {
									// The message leaves the queue only after its post finished,
									// whatever the result.
									mSendQueue.remove(sm);
								}
							}
							
							if(needToUpdate()) {
								bHavetoUpdate = true;
							}
							
							if (bHavetoUpdate) {
								bHavetoUpdate = false;
								getRcvMessages();
							}
						}
					}
					Thread.sleep(100);
				} catch (InterruptedException e) {
					interrupt();
					break;
				} catch (Exception e) {
					continue;
				}
			}
		}
		
		public class CustomComparator implements Comparator<ChatMessage> {
		    @Override
		    public int compare(ChatMessage o1, ChatMessage o2) {
		        // Orders received messages by getStringIdx, compared as strings.
		        return o1.getStringIdx().compareTo(o2.getStringIdx());
		    }
		}
		
	}
	
	/**
	 * Builds the rounded preview bitmap for an outgoing image and records its pixel size in mWidth
	 * and mHeight, which the caller converts to dp.
	 */
	public class Thumnail {
		public int mWidth = 0;
		public int mHeight = 0;

		public Bitmap getThumImage(String filePath) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			int rWidth = RandomChattingActivity.getBitmapOfWidth(filePath);
			int rHeight = RandomChattingActivity.getBitmapOfHeight(filePath);
			int std = 0;
			if(rWidth >= rHeight) {
				std = rWidth;
			}
			else {
				std = rHeight;
			}
			
			if(std <= 1024) {
				options.inSampleSize = 1;
			}
			else if(std <= 2048) {
				options.inSampleSize = 2;				
			}
			else if(std <= 4096) {
				options.inSampleSize = 4;
			}
			else {
				options.inSampleSize = 8;
			}
			options.inPurgeable = true;
			
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			float width = bitmap.getWidth();
			float height = bitmap.getHeight();
			// Landscape or square images get an 80 dp wide preview, portrait ones 60 dp.
			int viewWidth = 0;
			if (width >= height) {
				viewWidth = dpToPx(80);
			} else {
				viewWidth = dpToPx(60);
			}

			// The percent steps reduce to width = viewWidth and height scaled by the same ratio:
			// at density 2, a 600x450 image gives viewWidth 160, percent 6, scale about 26.67, so
			// it becomes 160x120.
			float percent = width / 100;
			float scale = viewWidth / percent;
			width *= (scale / 100);
			height *= (scale / 100);
			mWidth = (int) width;
			mHeight = (int) height;
			
			int orientation = 0;
	  		try {
				orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException e) {
			}
	  		
	  		int angle = 0;
	         // A 90 or 270 degree rotation swaps the sides, so the recorded size is swapped to
	         // match the rotated result.
	         if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
	        	 mWidth = (int) height;
	        	 mHeight = (int) width;
	        	 angle = 90;
	         }
	         else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
	        	 angle = 180;
	         }
	         else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
	        	 mWidth = (int) height;
	        	 mHeight = (int) width;
	        	 angle = 270;
	         }
	         
	         Matrix mat = new Matrix();
	         mat.postRotate(angle); 
	         // The bitmap is scaled to the unrotated size first, then rotated, then given rounded
	         // corners.
	         Bitmap photo = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
	         Bitmap correctBmp = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), mat, true); 
	         return RandomChattingActivity.getRoundedCornerBitmap(correctBmp);
		}
	}
}
