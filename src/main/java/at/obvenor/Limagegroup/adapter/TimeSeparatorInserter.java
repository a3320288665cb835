/*
 * Walks a batch of newly appended photo rows and inserts a date header row before each item whose
 * shoot day differs from that of the previous item, notifying the adapter of each insert. setItems
 * must receive the batch before insertDateSeparators runs, and the batch must already sit at the
 * end of rowItems. The last seen day is kept in calendar between calls, so a batch that continues
 * the same day gets no new header.
 */
package at.obvenor.Limagegroup.adapter;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.Limagegroup.cloud.ImageGroupAdapter;
import at.obvenor.json.MapUtil;
import at.obvenor.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeSeparatorInserter
{
    /**
     * Day of the previous item; the constructor sets it to tomorrow, so on the first call an item
     * shot today or earlier starts a new day.
     */
    private Calendar calendar = Calendar.getInstance();
    private List<Map> items = new ArrayList<>();

    public TimeSeparatorInserter()
    {
        calendar.set(Calendar.DATE, Calendar.getInstance().get(Calendar.DATE) + 1);
    }

    public void setItems(List<Map> mapList)
    {
        items = mapList;
    }

    public void insertDateSeparators(List<Map> rowItems, RecyclerView.Adapter imageGroupAdapter)
    {
        // the new items are already at the end of rowItems
        int rowIndex = rowItems.size() - items.size();
        Calendar curCal = Calendar.getInstance();


        // Example: 10 rows, then 3 new ones shot on days 5, 5 and 4. rowIndex starts at 10, a
        // header goes to 10 and item one to 11, item two lands at 12 with no header, and a header
        // goes to 13 with item three at 14.
        for (Map map : items)
        {
            curCal.setTime(DateUtils.parseDateTime(MapUtil.getMapString(map, "shootTime", "")));
            // a new day starts: insert a date row before this item
            if ((curCal.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) || (curCal.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) || (curCal.get(Calendar.DATE) != calendar.get(Calendar.DATE)))
            {
                if(rowIndex>0)
                {
                    // Reads the row at rowIndex, which is the current item itself, and skips the
                    // header when that row is already tagged as a time row.
                    String type=MapUtil.getMapString(rowItems.get(rowIndex),ImageGroupAdapter.TYPE_KEY,"");
                    if(!type.equals(ImageGroupAdapter.TYPE_TIME))
                    {
                        Map dateMap = new HashMap();
                        dateMap.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_TIME);
                        dateMap.put("time", curCal.getTime());
                        dateMap.put("hasLocation", false);

                        rowItems.add(rowIndex, dateMap);
                        imageGroupAdapter.notifyItemInserted(rowIndex);
                        // The insert pushes the item down by one, so this increment keeps rowIndex
                        // on it until the increment at the end of the loop moves to the next item.
                        rowIndex++;
                    }

                }else
                {
                    Map dateMap = new HashMap();
                    dateMap.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_TIME);
                    dateMap.put("time", curCal.getTime());
                    dateMap.put("hasLocation", false);

                    rowItems.add(rowIndex, dateMap);
                    imageGroupAdapter.notifyItemInserted(rowIndex);
                    rowIndex++;
                }
            }

            calendar.setTime(curCal.getTime());
            // Items are retagged in place as file rows once their day is recorded.
            map.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_FILE);
            rowIndex++;
        }
    }
}
