/*
 * Holds one search color with its matched area, that area's share of a total area, and a priority
 * that starts at zero.
 */
package minovia.com.happyatomsane;

public class HASearchColorArea
{
	public HAImageDetection.SearchColor searchColor;
	public float searchArea;
	public float percentArea;

	public int priority;

	public HASearchColorArea(HAImageDetection.SearchColor t_searchColor, float t_searchArea, float t_totalArea)
	{
		searchColor = t_searchColor;
		searchArea	= t_searchArea;
		// For example, an area of 30 out of 120 gives 0.25; a total of 0 yields Infinity or NaN in
		// float math, not an exception.
		percentArea = t_searchArea / t_totalArea;
		priority	= 0;
	}
}
