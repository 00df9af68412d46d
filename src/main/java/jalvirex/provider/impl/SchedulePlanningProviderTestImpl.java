/*
 * Keeps schedule planning records in an in-memory HashMap keyed by id, with no database and no
 * exceptions; contents last only as long as the instance. add and update both put, so either one
 * replaces an existing entry with the same id, and stored objects are held by reference.
 */
package jalvirex.provider.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvirex.model.SchedulePlanningInfo;
import jalvirex.provider.SchedulePlanningProvider;

public class SchedulePlanningProviderTestImpl implements SchedulePlanningProvider
{
    /**
     * Keyed by each record's id field; a null id is accepted as a HashMap key.
     */
    private Map<String, SchedulePlanningInfo> schedulePlanningMap = new HashMap<String, SchedulePlanningInfo>();
    
    @Override
    public void add(SchedulePlanningInfo schedulePlanning)
    {
        schedulePlanningMap.put(schedulePlanning.id, schedulePlanning);
    }

    @Override
    public void update(SchedulePlanningInfo schedulePlanning)
    {
        schedulePlanningMap.put(schedulePlanning.id, schedulePlanning);
    }

    @Override
    public SchedulePlanningInfo get(String schedulePlanningId)
    {
        return schedulePlanningMap.get(schedulePlanningId);
    }

    @Override
    public void remove(String schedulePlanningId)
    {
        schedulePlanningMap.remove(schedulePlanningId);
    }

    @Override
    public boolean exist(String schedulePlanningId)
    {
        return schedulePlanningMap.containsKey(schedulePlanningId);
    }

    @Override
    public List<SchedulePlanningInfo> getAll()
    {
        // Copies the values into a new list, so callers can change it without touching the map;
        // order follows the HashMap, not insertion.
        return new ArrayList<SchedulePlanningInfo>(schedulePlanningMap.values());
    }
}
