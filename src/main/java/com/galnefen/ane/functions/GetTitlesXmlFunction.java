/*
 * Builds the XML from every stored title, in the id order that DBManager returns. With no titles
 * the result is <titles></titles>. The folder is built from the current content directory and the
 * title's folder name.
 */
package com.galnefen.ane.functions;

import android.text.TextUtils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.DBManager;
import com.galnefen.ane.Logger;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.Title;

import java.io.File;

/**
 * Returns the downloaded titles as XML, one element a title with its id, description and
 * absolute folder. Returns null when the list cannot be read.
 */
public class GetTitlesXmlFunction implements FREFunction {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		try {
			StringBuilder xml = new StringBuilder("<titles>");
			for (Title t : DBManager.getInstance(freContext.getActivity()).getTitles()) {
				// htmlEncode escapes characters such as <, & and quotes, so an id or description
				// containing them cannot break the XML.
				xml.append("<title><id>").append(TextUtils.htmlEncode(t.getTitleId()))
						.append("</id><description>").append(TextUtils.htmlEncode(t.getDescription()))
						.append("</description><dir>").append(TextUtils.htmlEncode(AppGlobals.CONTENT_DIRECTORY + File.separator + t.getContentDirectoryName()))
						.append("</dir></title>");
			}
			return FREObject.newObject(xml.append("</titles>").toString());
		} catch (Exception e) {
			Logger.Write(this, e);
			return null;
		}
	}
}
