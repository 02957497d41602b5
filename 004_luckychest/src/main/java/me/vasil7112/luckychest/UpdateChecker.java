/*
 * Reads the plugin's RSS files feed to learn whether a newer version is out. The newest item's
 * title is taken as the version and its link as the link; an update is needed when that version
 * differs from the version in plugin.yml.
 */
package me.vasil7112.luckychest;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class UpdateChecker {
	private Main plugin;
	private String url;
	private String version;
	private String link;
	public UpdateChecker(Main plugin, String url){
		this.plugin = plugin;
		this.url = url;
	}
	/**
	 * Fetches the feed and compares its newest version with the plugin's own. A feed that can't
	 * be read or has no item is logged and counts as no update.
	 */
	public boolean updateNeeded(){
		try(InputStream feed = new URL(url).openStream()){
			Element item = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed).getElementsByTagName("item").item(0);
			version = item.getElementsByTagName("title").item(0).getTextContent();
			link = item.getElementsByTagName("link").item(0).getTextContent();
			return !version.equals(plugin.getDescription().getVersion());
		} catch(Exception e){
			plugin.getLogger().info("Error while checking for updates! " + e);
			return false;
		}
	}
	public String getVersion(){
		return version;
	}
	public String getLink(){
		return link;
	}
}
