/*
 * Shows a flat list of ListItem entries in a RecyclerView. Type 0 items are collapsible section
 * headers and type 1 items are call rows built from ContactInfo. A header tap moves the call rows
 * that follow it into the header's children list and back, editing items in place and reporting
 * the changed range. Call rows show the name, date and time from a millisecond value, a call-type
 * icon and a photo. They also start background tasks that fill the location text, arm the map icon
 * and look up a missing photo URI.
 */
package com.dravilix.mobilenumbertrackermap.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog.Calls;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravilix.mobilenumbertrackermap.FullScreenMapActivity;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;
import com.dravilix.mobilenumbertrackermap.calllog.ContactQueries;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ContactCallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The caller's list, edited in place by header taps; positions shift as sections collapse and
	 * expand.
	 */
	private List<ListItem> items;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private final Context context;


	public ContactCallLogAdapter(final Context context, final List<ListItem> items) {

		this.items = items;
		this.context = context;

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		// Only view types 0 and 1 get a holder; any other type returns null.
		switch (viewType) {
			case 0:
				final LayoutInflater layoutInflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View	view = layoutInflater.inflate(R.layout.adapter_list_header, parent,
						false);
				viewHolder = new HeaderViewHolder(view);
				break;
			case 1:
				final LayoutInflater layoutInflater1 = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view2= layoutInflater1.inflate(R.layout.adapter_calllog_item, parent,
						false);
				// Call rows use a plain anonymous holder and look up their child views on every
				// bind.
				viewHolder = new RecyclerView.ViewHolder(view2) {
					// No custom viewHolder
				};
				break;
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		switch (items.get(position).type) {
			case 0:
				final HeaderViewHolder header = (HeaderViewHolder) holder;
				final ListItem item = items.get(position);
				header.item = item;
				header.titleText.setText(item.title);
				// children == null marks an expanded header, which shows the less-arrow. A
				// non-null list holds the hidden rows.
				if (item.children == null) {
					header.toggleIcon.setImageResource(R.drawable.ic_expand_less);
				} else {
					header.toggleIcon.setImageResource(R.drawable.ic_expand_more);
				}
				header.rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (item.children == null) {
							// collapse
							item.children = new ArrayList<ListItem>();
							int i = 0;
							// The index is looked up at tap time rather than taken from position,
							// because toggling other headers shifts this header's place.
							final int headerIndex = items.indexOf(header.item);
							// Collapse takes every consecutive type 1 item after the header. For
							// [H, c1, c2, H2], c1 and c2 are removed, i is 2, and two rows
							// starting at index 1 are reported removed.
							while (items.size() > headerIndex + 1
									&& items.get(headerIndex + 1).type == 1) {
								item.children.add(items.remove(headerIndex + 1));
								i++;
							}
							notifyItemRangeRemoved(headerIndex + 1, i);
							header.toggleIcon.setImageResource(R.drawable.ic_expand_more);
						} else {
							// expand
							final int headerIndex = items.indexOf(header.item);
							int index = headerIndex + 1;
							// Children go back in their saved order right after the header. The
							// reported count, index - headerIndex - 1, equals the number of
							// children.
							for (final ListItem i : item.children) {
								items.add(index, i);
								index++;
							}
							notifyItemRangeInserted(headerIndex + 1, index - headerIndex - 1);
							header.toggleIcon.setImageResource(R.drawable.ic_expand_less);
							// Clearing children marks the header as expanded again.
							item.children = null;
						}
					}
				});

				break;



			case 1:
				final ContactInfo contact = items.get(position).call;
				final View view = holder.itemView;
				final ImageView blockedIcon = (ImageView) view.findViewById(R.id.img_blocked_icon);
				final TextView name = (TextView) view.findViewById(R.id.user_name);
				final ImageView image = (ImageView) view.findViewById(R.id.user_image);
				final TextView time = (TextView) view.findViewById(R.id.text_time);
				final TextView date = (TextView) view.findViewById(R.id.text_date);
				final TextView phone = (TextView) view.findViewById(R.id.user_phone);
				final ImageView callType = (ImageView) view.findViewById(R.id.imageView_call_type);
				final TextView location = (TextView) view.findViewById(R.id.text_location);
				final ImageView mapView = (ImageView) view.findViewById(R.id.imageView_map_view);
				if (contact != null) {

					location.setVisibility(View.VISIBLE);

					// The location tag holds the number the last lookup returned, so a row already
					// showing this address's place skips the lookup.
					if (location.getTag() != null
							&& location.getTag().equals(contact.getAddress())) {
						// The view already shows the place that lookup found.
					} else {

						final String address = contact.getAddress();
						// A recycled row's map icon forgets the earlier row's place until this
						// lookup returns.
						mapView.setTag(null);

						// An address of "-1" or an empty address is looked up as "".
						new CallLogLocationTask(location,mapView).execute(new String[]{!TextUtils.equals(address, "-1")
								&& !TextUtils.isEmpty(address) ? contact.getAddress() : ""});
					}

					// An empty name shows the unKnown string.
					name.setText(!"".equals(contact.getName()) ? contact.getName() : context
							.getString(R.string.unKnown));
					// getType() is parsed as epoch milliseconds for both date and time. Text that
					// isn't a long throws NumberFormatException.
					final long timeAndDate = Long.parseLong(contact.getType());

					date.setText(formatDate(timeAndDate));
					time.setText(formatTime(timeAndDate));
					// With a stored URI, the image loader shows the photo. Otherwise the
					// placeholder shows and CallLogPhotoTask searches by number, storing any URI
					// it finds on the item so the photo appears on a later bind of this row.
					if (contact.getPhotoUri() != null) {
						imageLoader.displayImage(contact.getPhotoUri().toString(), image);
					} else {
						image.setImageResource(R.drawable.ic_contact_nopicture);
						new CallLogPhotoTask(context, contact).execute(new String[0]);
					}
					// getAddress() is the number shown and the key for the location and photo
					// lookups.
					phone.setText(contact.getAddress());
					// getOrganization() must parse as an int: incoming shows received, outgoing shows
					// made, and any other type shows missed.
					if(Integer.parseInt(contact.getOrganization()) == Calls.INCOMING_TYPE) {
						callType.setImageResource(R.drawable.ic_call_received);
					}else if(Integer.parseInt(contact.getOrganization()) == Calls.OUTGOING_TYPE){
						callType.setImageResource(R.drawable.ic_call_made);
					}else{
						callType.setImageResource(R.drawable.ic_call_missed);
					}


					// The map icon only acts once a location lookup has tagged it with a
					// MobileInfo. It then opens FullScreenMapActivity with that info's lat, lon
					// and city.
					mapView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (view.getTag() != null) {
								MobileInfo info = (MobileInfo) view.getTag();
								Intent intent = new Intent(context, FullScreenMapActivity.class);
								intent.putExtra("latitude", info.getLat());
								intent.putExtra("longitude", info.getLon());
								intent.putExtra("city", info.getCity());
								context.startActivity(intent);
							}
						}
					});


				}
				break;
		}
	}

	@Override
	public int getItemViewType(final int position) {
		return items.get(position).type;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * One list entry: type 0 uses title and children, and type 1 uses call.
	 */
	public static class ListItem {
		public int type;
		public String title;
		public ContactInfo call;
		/**
		 * Non-null only while the header is collapsed, holding the rows removed from the list.
		 */
		public List<ListItem> children;

		public ListItem() {
		}

		public ListItem(int type, String title, ContactInfo call) {
			super();
			this.type = type;
			this.title = title;
			this.call = call;
		}
	}

	private static class HeaderViewHolder extends RecyclerView.ViewHolder {
		public TextView titleText;
		public ImageView toggleIcon;
		public View rootView;
		/**
		 * The header entry last bound, used to find the header's current index on tap.
		 */
		public ListItem item;

		public HeaderViewHolder(final View headerView) {
			super(headerView);
			rootView = headerView;
			titleText = (TextView) headerView.findViewById(R.id.header_title);
			toggleIcon = (ImageView) headerView.findViewById(R.id.btn_expand_toggle);
		}
	}



	/**
	 * Works like the other location tasks, but also tags the map icon with the MobileInfo so the
	 * map tap has coordinates.
	 */
	private class CallLogLocationTask extends AsyncTask {
		private TextView textView;
		private  ImageView imageView ;
		public CallLogLocationTask( TextView textView,ImageView imageView) {
			this.textView = textView;
			this.imageView = imageView;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return lookupLocation((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			showLocation((MobileInfo)o);
		}

		protected MobileInfo lookupLocation(String... numbers) {
			return ContactHelper.lookupInfoByNumber(numbers[0], context);
		}

		protected void showLocation(MobileInfo info) {
			String location = "";
			if(info != null && info.getTelCircle()!= null) {
				location += ((info.getCity() != null) ?  info.getCity() + "," : "") + info.getTelCircle();
				textView.setText(location);
				textView.setTag(info.getNumber());
			}else{
				// This fallback is a fixed English string rather than a string resource.
				textView.setText("Unknown");
			}
			// A result with a null circle still arms the map icon, as long as info itself is
			// non-null.
			if(info!= null) {
				imageView.setTag(info);
			}
			super.onPostExecute(info);
		}
	}
  /**
   * Looks up a contact photo URI by the item's address off the main thread; the numbers argument
   * is not read.
   */
  private class CallLogPhotoTask extends AsyncTask {
		Context context;
		ContactInfo item;
		public CallLogPhotoTask(Context context, ContactInfo item) {
			this.context = context;
			this.item = item;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return loadPhotoUri((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			onPhotoLoaded((Uri) o);
		}

		protected Uri loadPhotoUri(String... numbers) {
			return ContactQueries.findContactPhotoUriByNumber(context, item.getAddress());
		}
		protected void onPhotoLoaded(Uri photoUri) {
			if(photoUri!= null) {
				// The URI is saved on the ContactInfo only; no view is updated here.
				item.setPhotoUri(photoUri);
			}
			super.onPostExecute(photoUri);
		}
	}
	/**
	 * Builds day-shortMonth-year with an unpadded day and the month name in the default locale,
	 * read from a Calendar in the device's time zone.
	 */
	private static String formatDate(final long timeInMilliSecond) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMilliSecond);
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		final int year = cal.get(Calendar.YEAR);
		final String shortMonth = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT,
				Locale.getDefault());
		return day + "-" + shortMonth + "-" + year;
	}

	/**
	 * 12-hour text with " : " between the parts and minutes padded to two digits. For example,
	 * 13:05 gives "1 : 05 PM", 12:07 gives "12 : 07 PM" and 0:07 gives "12 : 07 AM".
	 */
	private static String formatTime(final long timeInMilliSecond) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMilliSecond);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);
		final String timeIs;
		String time = "";
		// Hour 12 stays 12 and is PM, hours 13 to 23 subtract 12 and are PM, and hours 0 to 11 are
		// AM.
		if (hour == 12) {
			timeIs = "PM";
			if (minute > 9) {
				time += hour + " : " + minute + " " + timeIs;
			} else {
				time += hour + " : " + "0" + minute + " " + timeIs;
			}
		} else {
			if (hour > 12) {
				timeIs = "PM";
				final int currentHour = hour - 12;
				if (minute < 10) {
					time += currentHour + " : " + "0" + minute + " " + timeIs;
				} else {
					time += currentHour + " : " + minute + " " + timeIs;
				}
			} else {
				timeIs = "AM";
				// The midnight hour reads 12.
				final int currentHour = hour == 0 ? 12 : hour;
				if (minute < 10) {
					time += currentHour + " : " + "0" + minute + " " + timeIs;
				} else {
					time += currentHour + " : " + minute + " " + timeIs;
				}
			}
		}
		return time;
	}
}
