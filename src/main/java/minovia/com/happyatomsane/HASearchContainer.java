/*
 * Keeps the contours found for one search color in two lists: the raw point lists, and
 * HASearchContour wrappers ordered by area from largest to smallest. A third list holds same-color
 * contours. SetContours must run first, since it creates contoursArray and likeColorContours.
 * AddContour and RemoveContourAt keep the area order and refresh numContours.
 */
package minovia.com.happyatomsane;

import java.util.ArrayList;

import org.opencv.core.MatOfPoint;

public class HASearchContainer
{
	public ArrayList<MatOfPoint>		searchContours;
	public ArrayList<HASearchContour>	contoursArray;
	public ArrayList<HASearchContour>	likeColorContours;

	public int		numContours;
	public float	totalContourArea;

	public HAImageDetection.SearchColor searchColor;
	public HAImageDetection.SearchColor altColor;

	public HASearchContainer(HAImageDetection.SearchColor t_searchColor)
	{
		searchColor = t_searchColor;
		altColor	= HAImageDetection.SearchColor.kNoColor;
	}

	public void SetContours(ArrayList<MatOfPoint> t_searchContours)
	{
		// The caller's list is stored as is, not copied, so RemoveContourAt also shrinks that
		// list.
		searchContours = t_searchContours;
		contoursArray  = new ArrayList<HASearchContour>();

		for (int i = 0; i < t_searchContours.size(); i++)
		{
			HASearchContour searchContour = new HASearchContour(t_searchContours.get(i), searchColor);

			// From here on sort by area in order from greatest to smallest.  Largest would be in index 0, smallest would be last index
			if (i != 0)
			{
				boolean contourAdded = false;

				// Run through the contour array and sort by area
				for (int j = 0; j < contoursArray.size(); j++)
				{
					HASearchContour comparison = contoursArray.get(j);

					// Insert before the first smaller contour
					if (searchContour.contourArea > comparison.contourArea)
					{
						contoursArray.add(j, searchContour);
						contourAdded = true;
						break;
					}
				}

				if (!contourAdded)
					contoursArray.add(searchContour);
			}
			else
			{
				contoursArray.add(searchContour);
			}
		}

		numContours = contoursArray.size();
		likeColorContours = new ArrayList<HASearchContour>();
	}

	/**
	 * Indexes the raw, unsorted list, so the same index can name a different contour than
	 * GetSearchContour does.
	 */
	public MatOfPoint GetContour(int x)
	{
		return searchContours.get(x);
	}

	public void RemoveContourAt(int x)
	{
		// x is a position in the sorted list. The matching points are removed from the raw list by
		// object, and an out-of-range x is ignored.
		if ((x < searchContours.size()) && (x < contoursArray.size()))
		{
			HASearchContour searchC = contoursArray.get(x);

			searchContours.remove(searchC.contourPoints);
			contoursArray.remove(x);

			numContours = contoursArray.size();
		}
	}

	/**
	 * Only the sorted list gains the contour, so the raw list's size can differ from numContours
	 * afterward; returns the new count.
	 */
	public int AddContour( HASearchContour contour )
	{
		if (contoursArray.size() != 0)
		{
			boolean contourAdded = false;

			// Run through the contour array and sort by area
			for (int j = 0; j < contoursArray.size(); j++)
			{
				HASearchContour comparison = contoursArray.get(j);

				// Insert before the first smaller contour
				if (contour.contourArea > comparison.contourArea)
				{
					contoursArray.add(j, contour);
					contourAdded = true;
					break;
				}
			}

			if (!contourAdded)
				contoursArray.add(contour);
		}
		else
			contoursArray.add(contour);

		numContours = contoursArray.size();

		return numContours;
	}

	public HASearchContour GetSearchContour(int x)
	{
		return contoursArray.get(x);
	}

	public int AddLikeColorContour( HASearchContour saveContour )
	{
		likeColorContours.add(saveContour);
		return likeColorContours.size();
	}

	public HASearchContour GetLikeColorContour(int x)
	{
		return likeColorContours.get(x);
	}
}
