/*
 * Plugs into the GPX library's extension mechanism to store GpsLog metadata and per-point speed as
 * extra XML elements. When writing, a track's extension gets Distance, Name and Date children
 * taken from the GpsLog given to the constructor, and a waypoint's extension gets a Speed child.
 * When reading, parseTrackExtension rebuilds a fresh GpsLog from those children, and
 * parseWaypointExtension returns the speed as a Float. getId is the key used to look values up in
 * each bean's extension map. Route and whole-file extensions write nothing and parse to null.
 */
package app.gpslog;

import app.distance.TimeFormat;
import app.marker.GpsLog;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.alternativevision.gpx.extensions.IExtensionParser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GpsLogExtensionParser implements IExtensionParser
{
	public GpsLog track = null;
	
	public GpsLogExtensionParser(GpsLog track)
	{
		this.track = track;
	}
	
	@Override
	public void writeTrackExtensionData(Node node, Track extensions, Document document)
	{
		HashMap<String, Object> exts = extensions.getExtensionData();
		GpsLog trackExtension = (GpsLog)((exts != null) ? exts.get(getId()) : null);
		Node distanceElement = document.createElement("Distance");
		// Float.toString gives text such as "1234.5", which Float.valueOf in parseTrackExtension() reads back.
		distanceElement.setTextContent(Float.toString(track.distance));
		node.appendChild(distanceElement);
		Node nameElement = document.createElement("Name");
		nameElement.setTextContent(track.name);
		node.appendChild(nameElement);
		Node dateElement = document.createElement("Date");
		dateElement.setTextContent(TimeFormat.formatDate(track.date));
		node.appendChild(dateElement);
	}
	
	@Override
	public void writeRouteExtensionData(Node node, Route extensions, Document document)
	{
	}
	
	@Override
	public void writeGPXExtensionData(Node node, GPX extensions, Document document)
	{
	}
	
	@Override
	public void writeWaypointExtensionData(Node node, Waypoint extensions, Document document)
	{
		// Speed is looked up under the key getId() returns. The stored value must be a Float.
		HashMap<String, Object> exts = extensions.getExtensionData();
		Float speed = (Float)((exts != null) ? exts.get(getId()) : null);
		Node speedElement = document.createElement("Speed");
		speedElement.setTextContent(Float.toString(speed));
		node.appendChild(speedElement);
	}
	
	@Override
	public Object parseTrackExtension(Node node)
	{
		try
		{
			NodeList nodes = node.getChildNodes();
			GpsLog track = new GpsLog();
			if(nodes != null)
			{
				for(int i = 0; i < nodes.getLength(); i++)
				{
					Node newNode = nodes.item(i);
					// Whitespace text between elements has no children and is skipped, so only
					// elements that hold text are examined; unknown element names are ignored.
					if(newNode.hasChildNodes())
					{
						if(newNode.getNodeName().compareTo("Distance") == 0)
						{
							track.distance = Float.valueOf(newNode.getFirstChild().getNodeValue());
						}
						else if(newNode.getNodeName().compareTo("Date") == 0)
						{
							String date = newNode.getFirstChild().getNodeValue();
							
							// The trailing Z is matched as a literal letter, so the time is read
							// in the device's default time zone. Text in any other shape leaves
							// date null instead of failing the whole parse.
							DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
							Date resultDate = null;
							try
							{
								resultDate = formatter.parse(date);
							}
							catch(ParseException e)
							{
								resultDate = null;
							}
							track.date = resultDate;
						}
						else if(newNode.getNodeName().compareTo("Name") == 0)
						{
							track.name = newNode.getFirstChild().getNodeValue();
						}
					}
				}
			}
			
			// Missing elements keep whatever the new GpsLog starts with.
			return track;
		}
		catch(Exception e)
		{
		}
		
		// Any exception, such as a Distance that Float.valueOf rejects, drops the whole track
		// extension and yields null.
		return null;
	}
	
	@Override
	public Object parseWaypointExtension(Node node)
	{
		try
		{
			NodeList nodes = node.getChildNodes();
			
			if(nodes != null)
			{
				for(int i = 0; i < nodes.getLength(); i++)
				{
					Node newNode = nodes.item(i);
					
					if(newNode.hasChildNodes())
					{
						if(newNode.getNodeName().compareTo("Speed") == 0)
						{
							// The first Speed element wins; no Speed element, or one that fails to
							// parse, gives null.
							return Float.valueOf(newNode.getFirstChild().getNodeValue());
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return null;
	}
	
	@Override
	public Object parseGPXExtension(Node node)
	{
		return null;
	}
	
	@Override
	public Object parseRouteExtension(Node node)
	{
		return null;
	}
	
	@Override
	public String getId()
	{
		return "GpsLogExtensionParser";
	}
}
