/*
 * Keeps a stack of idle Recycable objects per concrete class so callers can reuse them instead of
 * allocating new ones. Get pops one, or builds one with the class's no-argument constructor, and
 * passes its arguments to Recycle to reinitialize it. Recycle pushes an object back under its
 * runtime class, and FlushAll drops every pooled object. One lock on the map guards all three.
 */
package shared.MobileVoip;

import android.util.Log;

import java.util.HashMap;
import java.util.Stack;

/**
 * Recycler is a container used by classes to avoid to much usage of new which leads to useless lifetime scheduling of the
 * GarbageCollector. A request for an Object create an object if not in Recycler.
 */
public class Recycler
{
    private static HashMap<Class<? extends Recycable>, Stack<Recycable>> mRecycleStacks = new HashMap<Class<? extends Recycable>, Stack<Recycable>>();

    public static Object Get(Class<? extends Recycable> cls, Object ... args) 
    {
        synchronized (mRecycleStacks) 
        {
            Stack<Recycable> stk = mRecycleStacks.get(cls);
            Recycable rc;
            
            if(stk != null && !stk.isEmpty())
            {
                rc = stk.pop();
                rc.Recycle(args);
            }
            else
            {
                try
                {
                    // Needs an accessible no-argument constructor; if creation or Recycle throws,
                    // the error is logged and null is returned, so callers must check for null.
                    rc = cls.newInstance();
                    rc.Recycle(args);

                    Debug.Trace(null, "Recycler.Get - New Instance Created of %s", cls.toString());
                }
                catch(Throwable t)
                {
                    Debug.Trace(null, "Recycler.Get - cls=%s caught exception: %s", cls.toString(), t.toString());
                    Log.e("MobileVoip", "", t);
                    rc = null;
                }
            }

            return rc;
        }
    }

    public static void Recycle(Recycable obj) 
    {
        synchronized (mRecycleStacks) 
        {
            // Keyed by the runtime class, so Get must ask for that exact class to reuse the
            // object.
            Stack<Recycable> stk = mRecycleStacks.get(obj.getClass());
            
            if(stk == null)
            {
                stk = new Stack<Recycable>();
                mRecycleStacks.put(obj.getClass(), stk);
            }
            
            stk.add(obj);
        }
    }
    
    public static void FlushAll() 
    {
        synchronized (mRecycleStacks) 
        {
            mRecycleStacks.clear();
        }
    }
}
