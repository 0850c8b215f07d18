package hn.mayak.freeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists promoted apps under section headers. Each app row offers a launch or store-install button.
 */
public class PromotionActivity extends Activity {
	
	private ListView listView;
	private MayakAdapter m_adapter = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion);
		
		TextView channel = (TextView) findViewById( R.id.title );
		channel.setPaintFlags(channel.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		
		listView = (ListView)findViewById(R.id.list);		
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setDividerHeight(0);
		// Row clicks do nothing; only the button inside a row reacts.
		listView.setOnItemClickListener(null);
		
		// Order matters: each header entry must come before the apps shown beneath it.
		ArrayList<MayakList> alist = new ArrayList<MayakList>();
		alist.add(new MayakList("청년 시리즈"));
		alist.add(new MayakList("com.mocofolio.flashlight", "플래시 청년", "밤길을 환히 비춰 줄 든든한 보디가드, 플래시 청년~!!", R.drawable.icon_flash, 1));
		alist.add(new MayakList("마약 시리즈"));
		alist.add(new MayakList("hn.mayak.freeting", "마약팅", "이제 나만의 프로필을 작성해 주변 사람과의 대화에 중독되어 보세요!", R.drawable.icon, 0));
		
		m_adapter = new MayakAdapter(this, 0, alist);
		listView.setAdapter(m_adapter);		
    }
	
	/**
	 * An entry built with only a title has a null package and is drawn as a section header.
	 */
	public class MayakList
	{
		private String _pkg;
		private String _title;
		private String _text;
		private int _icon;
		/**
		 * A value of 1 gets a visible action button; other values do not set it.
		 */
		private int _stat;
		
		public MayakList(String title)
		{
			_title = title;
		}
		
		public MayakList(String pkg, String title, String txt, int icon, int stat)
		{
			_pkg = pkg;
			_title = title;
			_text = txt;
			_icon = icon;
			_stat = stat;
		}
		
		public String getPkg()
		{
			return _pkg;
		}
		
		public String getTitle()
		{
			return _title;
		}
		
		public String getText()
		{
			return _text;
		}
		
		public int getIcon()
		{
			return _icon;
		}
		
		public int getState()
		{
			return _stat;
		}
		
		public void setState(int stat)
		{
			_stat = stat;
		}
	}

	
	/**
	 * Passes layout id 0 because getView inflates its own layouts.
	 */
	public class MayakAdapter extends ArrayAdapter<MayakList> {

		public static final int SECTION = 1;
		public static final int ROW = 2;
		
		private LayoutInflater mInflater;
		
		public MayakAdapter(Context context, int layoutResourceId, ArrayList<MayakList> objects) {
			super(context, layoutResourceId, objects);
	
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getItemViewType(int position) {			
			// The package alone decides the type: null means header, anything else means app row.
			MayakList ml = getItem(position);
			String pkg = ml.getPkg();
			
			return (pkg != null) ? ROW : SECTION;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			int viewType = getItemViewType(position);
			
			View v = convertView;
			
			switch (viewType) {
			case SECTION:
				
				// A recycled view may hold the other layout. The "section" or "row" tag says which
				// one, and a mismatch forces a fresh inflate.
				if (v == null || v.getTag().toString().equals("row"))
				{
					v = mInflater.inflate(R.layout.promotion_section_row, null);
					v.setTag("section");
				}

				MayakList ml = getItem(position);
				
				TextView title = (TextView) v.findViewById(R.id.txtInfo);
				title.setPaintFlags(title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
				title.setText(ml.getTitle());
				break;
				
			case ROW:

				if (v == null || v.getTag().toString().equals("section"))
				{
					v = mInflater.inflate(R.layout.promotion_list_row, null);
					v.setTag("row");
				}
				
				MayakList mItem = getItem(position);
				if (mItem == null)
				{
					break;
				}
				
				final String pkg = mItem.getPkg();
				String title1 = mItem.getTitle();
				String txt = mItem.getText();
				int icon = mItem.getIcon();
				int stat = mItem.getState();
				
				ImageView iv = (ImageView) v.findViewById(R.id.img_icon);
				iv.setImageResource(icon);
				
				TextView txt1 = (TextView) v.findViewById(R.id.title);
				txt1.setPaintFlags(txt1.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
				txt1.setText(title1);
				
				TextView txt2 = (TextView) v.findViewById(R.id.msg);
				txt2.setText(txt);
				
				boolean installed = false;
				try
				{
					PackageManager pm = getPackageManager();
					// pkg is non-null here because ROW implies a package. A NameNotFoundException
					// is the only "not installed" signal.
					pm.getPackageInfo(pkg.trim(), PackageManager.GET_META_DATA);
					installed = true;
				}
				catch (PackageManager.NameNotFoundException ne)
				{
					installed = false;
				}				
				
				Button btnApp = (Button) v.findViewById(R.id.btn_app);
				
				// Only entries with state 1 get a visible button and a click handler.
				if (stat == 1)
				{
					btnApp.setVisibility(View.VISIBLE);
					
					if (installed)
					{
						btnApp.setBackgroundResource(R.drawable.btn_play_selector);
						
						View.OnClickListener listener = new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								try
								{
									Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
									startActivity(intent);			
								}
								catch (Exception e1)
								{
									
								}
							}
						};
						
						btnApp.setOnClickListener(listener);
					}
					else
					{
						btnApp.setBackgroundResource(R.drawable.btn_install_selector);
						
						View.OnClickListener listener = new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								try
								{
							        String marketUri = "market://details?id=" + pkg;
							        Intent intent = new Intent(Intent.ACTION_VIEW);
							        intent.setData(Uri.parse(marketUri));
							        startActivity(intent);									 
								}
								catch (Exception e)
								{
									
								}
							}
						};
						
						btnApp.setOnClickListener(listener);
					}					
				}
				
				break;
			
			default:
				break;
			}

			return v;
		}
	}
}
