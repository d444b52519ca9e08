/*
 * Builds the popup content once in the constructor, collects items through addActionItem, and in
 * show inflates one row per item. show then measures the whole content, picks a position and an
 * arrow from the anchor's screen location, and opens the window. Items must be added before show,
 * since the list is read only then; dismiss just closes the window.
 */
package shared.QuickAction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup with one row of ActionItems, pointing at its anchor view: above it when it fits there,
 * otherwise below it. A touch outside closes it; an item's listener closes it with dismiss().
 */
public class QuickAction
{
	private View mAnchor;
	private PopupWindow mWindow;
	private LayoutInflater mInflater;
	private View mRoot;
	private ViewGroup mTrack;
	private ArrayList<ActionItem> mActionItems = new ArrayList<ActionItem>();

	public QuickAction(View anchor)
	{
		mAnchor = anchor;
		Context context = anchor.getContext();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = mInflater.inflate(QuickActionResource.layout.quickaction, null);
		mTrack = (ViewGroup) mRoot.findViewById(QuickActionResource.id.tracks);

		mWindow = new PopupWindow(context);
		// A background is what lets a touch outside the window close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRoot);
	}

	public void addActionItem(ActionItem item)
	{
		mActionItems.add(item);
	}

	public void show()
	{
		for (ActionItem item : mActionItems)
		{
			// Inflated against mTrack so its layout params suit the track, but attached only by
			// the addView below.
			View itemView = mInflater.inflate(QuickActionResource.layout.action_item, mTrack, false);
			((ImageView) itemView.findViewById(QuickActionResource.id.icon)).setImageDrawable(item.getIcon());
			((TextView) itemView.findViewById(QuickActionResource.id.title)).setText(item.getTitle());
			itemView.setOnClickListener(item.getListener());
			mTrack.addView(itemView);
		}

		int[] aiLocation = new int[2];
		mAnchor.getLocationOnScreen(aiLocation);
		int iAnchorCenterX = aiLocation[0] + mAnchor.getWidth() / 2;
		int iScreenWidth = mAnchor.getResources().getDisplayMetrics().widthPixels;

		int iUnspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Measuring with no limits gives the popup's natural size before it is shown. iX, the
		// above-or-below choice and the arrow's measured width all rely on this measurement.
		mRoot.measure(iUnspecified, iUnspecified);
		// The popup is centred on the screen, not on the anchor: a 300-pixel popup on a 480-pixel
		// screen starts at 90.
		int iX = (iScreenWidth - mRoot.getMeasuredWidth()) / 2;
		// The popup goes above only when all of it fits between the screen top and the anchor's
		// top edge; otherwise it starts at the anchor's bottom edge.
		boolean bAbove = mRoot.getMeasuredHeight() <= aiLocation[1];
		int iY = bAbove ? aiLocation[1] - mRoot.getMeasuredHeight() : aiLocation[1] + mAnchor.getHeight();

		// Shown above, the popup points down at the anchor; shown below, it points up.
		View arrow = mRoot.findViewById(bAbove ? QuickActionResource.id.arrow_down : QuickActionResource.id.arrow_up);
		mRoot.findViewById(bAbove ? QuickActionResource.id.arrow_up : QuickActionResource.id.arrow_down).setVisibility(View.INVISIBLE);
		// The arrow is shifted to sit at the anchor's centre: with iX 90, the anchor centred at
		// 400 and a 20-pixel arrow, the left margin is 400 - 90 - 10 = 300.
		arrow.setVisibility(View.VISIBLE);
		((ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).leftMargin = iAnchorCenterX - iX - arrow.getMeasuredWidth() / 2;

		// The popup grows from the side where its anchor is.
		if (iAnchorCenterX < iScreenWidth / 4)
			mWindow.setAnimationStyle(bAbove ? QuickActionResource.style.Animations_PopUpMenu_Left : QuickActionResource.style.Animations_PopDownMenu_Left);
		else if (iAnchorCenterX > iScreenWidth * 3 / 4)
			mWindow.setAnimationStyle(bAbove ? QuickActionResource.style.Animations_PopUpMenu_Right : QuickActionResource.style.Animations_PopDownMenu_Right);
		else
			mWindow.setAnimationStyle(bAbove ? QuickActionResource.style.Animations_PopUpMenu_Center : QuickActionResource.style.Animations_PopDownMenu_Center);

		// On a 480-pixel screen the quarter limits are 120 and 360, so an anchor centred at 100
		// gets the Left style and one at 400 the Right style. The style is set before
		// showAtLocation so that this showing uses it.
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, iX, iY);
		mTrack.startAnimation(AnimationUtils.loadAnimation(mAnchor.getContext(), QuickActionResource.anim.rail));
	}

	public void dismiss()
	{
		mWindow.dismiss();
	}
}
