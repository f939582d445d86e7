/*
 * Callback that receives a single long value through onChanged.
 */
package app.shop;

public interface LongListener { void onChanged(long newValue);}
