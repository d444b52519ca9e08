/*
 * Declares one reuse hook; what args carry depends on each implementer.
 */
package shared.MobileVoip;

/**
 * An object that Recycler pools; Recycle sets it up again for reuse.
 */
public interface Recycable
{
	public void Recycle(Object... args);
}
