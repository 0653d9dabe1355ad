package com.calvovia.ufm.action.objects;

import com.calvovia.ufm.action.handlers.ProcessActions;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Base of every action settings object: the action's element name and label, the ProcessActions
 * that runs it (and holds the properties for its tokens), and the five steps each action offers.
 */
public abstract class UFMObject implements Cloneable {
	/**
	 * Every toStringArray line and status record ends with this platform separator, "\r\n" on
	 * Windows and "\n" elsewhere.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public ProcessActions paClass    = null;
	public String         actionName = null;
	public String         labelName  = null;

	public UFMObject() {
		super();
	}

	public abstract void performTokenization();

	/**
	 * The subclasses report a setting problem by throwing IllegalArgumentException with the
	 * message to show.
	 */
	public abstract void checkObject();

	public abstract void printValues();

	public abstract ArrayList<String> toStringArray();

	public abstract String toStringForStatusUpdate(String bactionCode);

	/**
	 * A copy that can be tokenized on its own: String arrays (such as the MergeSort sources) are
	 * copied too, so replacing tokens in the copy leaves the original as written.
	 */
	@Override
	public Object clone() {
		try {
			UFMObject copy = (UFMObject) super.clone();
			// Only public String[] fields are copied; lists and objects such as mqObject or
			// actionAL stay shared with the original.
			for (Field f : getClass().getFields()) {
				if (f.getType() == String[].class && f.get(copy) != null) {
					f.set(copy, ((String[]) f.get(copy)).clone());
				}
			}
			return copy;
		} catch (CloneNotSupportedException | IllegalAccessException e) {
			// Wrapped unchecked so callers of clone need no try block.
			throw new IllegalStateException(e);
		}
	}
}
