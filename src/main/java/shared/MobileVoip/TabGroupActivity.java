/*
 * Hosts a stack of child activities inside one tab through the LocalActivityManager, and only the
 * top child's decor view is shown. Children are started by id through startChildActivity or
 * startChildActivityForResult. A start pushes the id on mIdList and may push a result descriptor
 * on mActivityResults. finishFromChild pops the top id, restarts the child below it and delivers
 * any matching result through a reflective call to onActivityResult. mStartingId links
 * startChildActivity and finishFromChild, so a child that finishes during its own start is caught
 * and never added. Back keys, volume keys and the options menu go to the top or current child
 * first.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.symemex.MobileVoipApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

/**
 * mIdList holds child ids in start order, and its last entry is the child whose view is on screen.
 */
public class TabGroupActivity extends ActivityGroup
{
	//-----------------------------------------------------------------
	// fields
	//-----------------------------------------------------------------
	private ArrayList<String> mIdList = new ArrayList<String>();
	/**
	 * Pending result descriptors, newest on top; finishFromChild only looks at the top entry, so
	 * nested requests are answered in reverse order.
	 */
	Stack<ActivityResult> mActivityResults = new Stack<ActivityResult>();
	/**
	 * Non-null only while startChildActivity is inside LocalActivityManager.startActivity;
	 * finishFromChild clears it to signal that the child being started finished at once.
	 */
	private String mStartingId = null;
	
	//-----------------------------------------------------------------
	// methods
	//-----------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	//-----------------------------------------------------------------
	@Override
	public void finishFromChild(Activity child)
	{
		Debug.Trace(this, "finishFromChild - child=%s", child.toString());
		// The id is compared with the child's simple class name, ignoring case, so ids given to
		// startChildActivity must match the children's class names for them to be recognised here.
		String finishingId = child.getClass().getSimpleName();
		
		// mStartingId null means that no newwly started activity is currently running that is launched in this function
		if (mStartingId != null && mStartingId.compareToIgnoreCase( finishingId ) == 0)
		{
			// activity was immediately finished, do no proceed in code here
			// mIdList is kept; startChildActivity delivers its result entry
			mStartingId = null;
		}
		else
		{
			//-----------------------
			// finish activity
			//-----------------------
			int toDestroyActivity = mIdList.size() -1;
			boolean handleResult = false;
			// A result is handled only if the top descriptor names this child's class and has
			// either no recorded window or the finishing child's own window; otherwise the entry
			// stays on the stack.
			if ((mActivityResults.size() > 0 ) && (mActivityResults.peek().Id.compareToIgnoreCase( finishingId )) == 0 && 
				(mActivityResults.peek().Window == null || mActivityResults.peek().Window == child.getWindow()))
			{
				handleResult = true;
			}
			int lastActivityIndex = mIdList.size() -1;
			// With fewer than two children there is nothing to go back to. The result is delivered
			// first, because its handler may start another child and grow mIdList, and the size is
			// then checked again.
			if (lastActivityIndex < 1)
			{
				// no previous activity, but try to call the result handler
				if (handleResult)
				{
					handleActivityResult( child, mActivityResults.pop());	
					handleResult = false;
				}
				lastActivityIndex = mIdList.size() -1;
				if (lastActivityIndex < 1)
				{
					// Still only the root child: the task goes to the background, and the child is
					// neither destroyed nor removed from mIdList.
					moveTaskToBack(true);
					return;
				}
			}
			// toDestroyActivity was computed on entry, so it is the index that was on top when
			// this method began.
			destroyActivity(mIdList.get(toDestroyActivity));
			
			mIdList.remove(toDestroyActivity);
			lastActivityIndex = mIdList.size() -1;
			String lastId = mIdList.get(lastActivityIndex);
			LocalActivityManager manager = getLocalActivityManager(); 
			
			// Restarting the previous id with its own stored intent brings the existing child back
			// to the front; its decor view then replaces the finished child's view.
			Intent lastIntent = manager.getActivity(lastId).getIntent(); 
			Window newWindow = manager.startActivity(lastId, lastIntent);
			if (newWindow != null)
			{
				setContentView(newWindow.getDecorView()); 
			}
			else
			{
				Debug.Trace(this, "finishFromChild - newWindow == NULL !!");			
			}
			Debug.Trace(this, "finishFromChild - mIdList.size=%d", mIdList.size());			
			// The result is delivered only after the previous child is shown again. For example,
			// with mIdList [A, B] and B finishing, B is destroyed, A is restarted and displayed,
			// and then the request code plus B's result code and data go to the callback.
			if (handleResult)
			{
				handleActivityResult( child, mActivityResults.pop());	
			}
		}
	}

	//-----------------------------------------------------------------
	private void handleActivityResult(Activity child, ActivityResult result)
	{
		Integer childResultCode = 0;
		Intent childResultData = null;
		
		// Reads the private result code and data that setResult stored on the child, then calls
		// the protected onActivityResult on the receiver. The receiver is the recorded callback
		// activity, or this group if none was recorded; reflection is needed because neither the
		// fields nor the method are public.
		try
		{
			// get result code and intent of child 
			Field mResultCodeField = Activity.class.getDeclaredField("mResultCode");
			if (mResultCodeField != null)
			{
				mResultCodeField.setAccessible(true);
				childResultCode = (Integer)mResultCodeField.get(child);
			}
			Field mResultDataField = Activity.class.getDeclaredField("mResultData");
			if (mResultDataField != null)
			{
				mResultDataField.setAccessible(true);
				childResultData = (Intent)mResultDataField.get(child);
			}
			Class<?>[] paramTypes = {int.class, int.class, Intent.class};
			Method mResultMethod = Activity.class.getDeclaredMethod("onActivityResult", paramTypes);
			if (mResultMethod != null)
			{
				mResultMethod.setAccessible(true);
				Activity resultReceiver = (result.CallBackActivity != null) ? result.CallBackActivity : this;
				mResultMethod.invoke(resultReceiver, new Integer(result.RequestCode), childResultCode, childResultData);
			}
		}
		catch (Throwable t)
		{
			// Any failure, such as a missing field, is only logged, and the result is then not
			// delivered.
			Log.e("mobilevoip", "", t);
		}
	}

	//-----------------------------------------------------------------
	public void startChildActivityForResult(String id, Intent intent, int requestCode)
	{
		// create result descriptor, remember requestCode and handler
		ActivityResult result = new ActivityResult(id, requestCode, getLocalActivityManager().getCurrentActivity());
		// The descriptor is pushed before the child starts, so it is already on the stack if the
		// child finishes inside startActivity. The receiver is the group's current child, which is
		// the one asking for the start.
		mActivityResults.push(result);
		startChildActivity(id, intent, result);
	}

	//-----------------------------------------------------------------
	public void startChildActivityForResult(String id, Intent intent, int requestCode, Activity receiver)
	{
		// create result descriptor, remember requestCode and receiver
		ActivityResult result = new ActivityResult(id, requestCode, receiver);
		// Same as the other overload, except that the result goes to the given receiver instead of
		// the current child.
		mActivityResults.push(result);
		startChildActivity(id, intent, result);
	}
	
	
	//-----------------------------------------------------------------
	public void startChildActivity(String id, Intent intent)
	{
		startChildActivity(id, intent, null);
	}
	
	//-----------------------------------------------------------------
	// intent contains information how to start the activity
	//-----------------------------------------------------------------
	private void startChildActivity(String id, Intent intent, ActivityResult result)
	{
		// Set before starting so that finishFromChild, called from within startActivity when the
		// new child finishes at once, can match the child and clear this field.
		mStartingId = id;
		// check whether the activity calls finish immediately, test with equality on StartingId
		Window window = getLocalActivityManager().startActivity(id, intent);
		
		if (result != null)
			result.Window = window;
		
		if (window != null)
		{
			// If mStartingId is still set, the child survived its start: it becomes the top entry
			// and its view is shown.
			if (mStartingId != null)
			{
				mIdList.add(id);
				setContentView(window.getDecorView()); 				
			}
			else
			{
				// activity was immediately finished: no mIdList.add, and its result entry is taken off and delivered
				Activity child = getLocalActivityManager().getActivity(id);
				// Use this method with "true" as the value for finishing to guarantee that the activity-ref gets destroyed.
				destroyActivity(id, true);
				// Stack.remove uses equals, which ActivityResult does not override, so only this
				// exact descriptor is removed, and it is delivered only if it was still on the
				// stack.
				if (result != null && mActivityResults.remove(result))
					handleActivityResult(child, result);
			}
		}
		// Cleared on every path so that a later finishFromChild is not taken for an immediate
		// finish.
		mStartingId = null;
		Debug.Trace(this, "startChildActivity - mIdList.size=%d", mIdList.size());			
	}	
	
	//-----------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		Debug.Trace(this, "dispatchKeyEvent - event=%s", event);			
		return super.dispatchKeyEvent(event);
	}
	//-----------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = true;
		Debug.Trace(this, "onKeyDown - keyCode=%d", keyCode);
		// Back is reported as consumed on key down, so nothing else acts on it before onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// back key is handled in onKeyUp
			return consumed;
		}
        MobileApplicationActivity activity = null;
		if (mIdList.size() > 0)
		{
			// Obtain handle to new child activity
			int lastActivityIndex = mIdList.size() -1;
			String lastId = mIdList.get(lastActivityIndex);
			LocalActivityManager manager = getLocalActivityManager(); 
			// The cast requires every child to be a MobileApplicationActivity; any other child
			// class throws ClassCastException here.
			activity = (MobileApplicationActivity) manager.getActivity(lastId);
		}
		// Volume keys go to the top child first; if it does not handle them, or there is no child,
		// the key falls through to the default handling.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			{
				if (activity != null)
				{
					if (activity.onVolumeUp())
					{
						consumed = true;
						return consumed;
					}
				}
				break;
			}
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				if (activity != null)
				{
					if (activity.onVolumeDown())
					{
						consumed = true;
						return consumed;
					}
				}
				break;
			}
		}
		consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}
	//-----------------------------------------------------------------
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		Debug.Trace(this, "onKeyMultiple - keyCode=%d", keyCode);			
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}
	//-----------------------------------------------------------------
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean consumed = false;
		boolean keyBoardIsShown = ((MobileApplication) getApplication()).mTabControl.isBackButtonSoftKeyboardShown();
		Debug.Trace(this, "onKeyUp - keyCode=%d, keyBoardIsShown=%s", keyCode, keyBoardIsShown);
		// While the tab control reports the soft keyboard as shown, every key, back included,
		// takes the default path.
		if (keyBoardIsShown)
		{
			consumed = super.onKeyUp(keyCode, event);
			return consumed;
		}
                MobileApplicationActivity activity = null;
		if (mIdList.size() > 0)
		{
			// Obtain handle to new child activity
			int lastActivityIndex = mIdList.size() -1;
			String lastId = mIdList.get(lastActivityIndex);
			LocalActivityManager manager = getLocalActivityManager(); 
			activity = (MobileApplicationActivity) manager.getActivity(lastId);
		}
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
                // The top child gets the first chance at back through onBackKeyPressed, and the
                // group pops a child only when that returns false. Back is always reported as
                // consumed.
                if(activity != null)
                {
					if (activity.onBackKeyPressed() == false)
					{
						onBackPressed();
					}
					consumed = true;
				}
				else
				{
					onBackPressed();
					consumed = true;
				}
				break;
			}
			default:
			{
				consumed = super.onKeyUp(keyCode, event);
				break;
			}
		}
		return consumed;
	}
	//-----------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
		Debug.Trace(this, "onBackPressed - mIdList.size=%d", mIdList.size());			
		int length = mIdList.size();
		// Finishing the top child leads to finishFromChild, which destroys it and restores the
		// child below. With one child or none, an exit of the whole application is requested
		// instead.
		if (length > 1)
		{
			//Destroy current ...
			//And revive previous...
			Debug.Trace(this, "onBackPressed - current.finish");
			Activity current = getLocalActivityManager().getActivity(mIdList.get( length - 1));
			current.finish();
		}
		else
		{
			//Destroy current ...
			//Quit
			Debug.Trace(this, "onBackPressed - this.finish");
			((MobileVoipApplication)getApplication()).mUserControl.RequestExit();
		}
	}

	//-----------------------------------------------------------------
	// activity will be deleted by system calling garbage collector
	//-----------------------------------------------------------------
	private void destroyActivity(String id)
	{
		// Passes finish as false; finishFromChild uses this overload for a child that is already
		// finishing.
		destroyActivity(id, false);
	}
	
	//-----------------------------------------------------------------
	// activity will be deleted by system calling garbage collector
	//-----------------------------------------------------------------
	private void destroyActivity(String id, boolean finish)
	{
		LocalActivityManager manager = getLocalActivityManager();
		if (manager != null)
		{
			// manager.destroyActivity alone leaves the record in the manager. The reflective steps
			// below drop it by id from the private map and list, so no record for that id remains.
			manager.destroyActivity(id, finish);

			// remove the activity record from the local activity manager using reflection
			try
			{
				Field mActivitiesField = LocalActivityManager.class.getDeclaredField("mActivities");
				if (mActivitiesField != null)
				{
					mActivitiesField.setAccessible(true);
					Map<String,Object> mActivities = (Map<String,Object>) mActivitiesField.get(manager);
					if (mActivities != null)
					{
						mActivities.remove(id);
					}
					Field mActivityArrayField = LocalActivityManager.class.getDeclaredField("mActivityArray");
					if (mActivityArrayField != null)
					{
						mActivityArrayField.setAccessible(true);
						ArrayList<Object> mActivityArray = (ArrayList<Object>) mActivityArrayField.get(manager);
						if (mActivityArray != null)
						{
							for (Object record : mActivityArray)
							{
								// Records are matched on their private id field.
								Field idField = record.getClass().getDeclaredField("id");
								if (idField != null)
								{
									idField.setAccessible(true);
									String _id = (String)idField.get(record);
									if (id.equals(_id))
									{
										mActivityArray.remove(record);
										// Stopping right after the removal is needed, because
										// continuing the for-each over a list that was just
										// modified would throw ConcurrentModificationException.
										break;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Reflection failures are only logged; the activity has already been destroyed by
				// the manager by then.
				Log.e("mobilevoip", "", e);
			}
		}
	}
	
	//-----------------------------------------------------------------
	// override the menu related methods (in case the activities use menus)
	//-----------------------------------------------------------------

	// when onCreateOptionsMenu is called in ActivityGroup, ... 
	// ... it calls by default the method of the currently active activity
	// ... at the same time the currently active activity might call parent.onCreateOptionsMenu
	// avoid reentering onCreateOptionsMenu...
    private static ThreadLocal<Boolean> preventReentry = new ThreadLocal<Boolean>() {
        // Starts false on each thread, and is true only while one of the three menu methods below
        // is forwarding to the current child.
        @Override protected Boolean initialValue() { return false; }
    };

	/**
	 * Offers the menu to the current child first. If the child returns true, the group returns
	 * true without running its own default; otherwise the default's result is returned. The flag
	 * is reset on both paths so the next call forwards again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean retValue = true;
		
		if (preventReentry.get() == true)
		{
			retValue = super.onCreateOptionsMenu(menu);
		}
		else
		{
			preventReentry.set(true);
			LocalActivityManager manager = getLocalActivityManager();
			if (manager != null)
			{
				Activity act = manager.getCurrentActivity();
				if (act != null)
				{
					if (act.onCreateOptionsMenu(menu))
					{
						preventReentry.set(false);
						return retValue;
					}
				}
			}
			retValue = super.onCreateOptionsMenu(menu);
			preventReentry.set(false);
		}
		return retValue;
	}	
	
	/**
	 * Same forwarding and reentry rule as onCreateOptionsMenu, applied to preparing the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean retValue = true;
		
		if (preventReentry.get() == true)
		{
			retValue = super.onPrepareOptionsMenu(menu);
		}
		else
		{
			preventReentry.set(true);
			LocalActivityManager manager = getLocalActivityManager();
			if (manager != null)
			{
				Activity act = manager.getCurrentActivity();
				if (act != null)
				{
					if (act.onPrepareOptionsMenu(menu))
					{
						preventReentry.set(false);
						return retValue;
					}
				}
			}
			retValue = super.onPrepareOptionsMenu(menu);
			preventReentry.set(false);
		}
		return retValue;
	}
	

	/**
	 * Same pattern for selection: the current child sees the item first, and the group's default
	 * runs only if the child returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue = true;
		
		if (preventReentry.get() == true)
		{
			retValue = super.onOptionsItemSelected(item);
		}
		else
		{
			preventReentry.set(true);
			LocalActivityManager manager = getLocalActivityManager();
			if (manager != null)
			{
				Activity act = manager.getCurrentActivity();
				if (act != null)
				{
					if (act.onOptionsItemSelected(item))
					{
						preventReentry.set(false);
						return retValue;
					}
				}
			}
			retValue = super.onOptionsItemSelected(item);
			preventReentry.set(false);
		}
		return retValue;
	}

	
	
	//-----------------------------------------------------------------	
	
	private static class ActivityResult
	{
		/**
		 * Id is matched against the finishing child's class name, and Window, set once the start
		 * returns, narrows the match to one child instance. CallBackActivity receives
		 * onActivityResult; when it is null, this group receives it.
		 */
		public String Id;
		public int RequestCode;
		public Window Window;
		public Activity CallBackActivity;
		
		public ActivityResult(String id, int requestCode, Activity callBackActivity)
		{
			Id = id;
			RequestCode = requestCode;
			Window = null;
			CallBackActivity = callBackActivity;
		}
	}	
}
