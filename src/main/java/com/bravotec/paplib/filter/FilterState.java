package com.bravotec.paplib.filter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;

/**
 * A saved filter state: the resulting filter chain, the chain before it and its source.
 */
public class FilterState
{
    /**
     * The current filter chain result
     */
    public Filter result;

    /**
     * The filter chain before this filter
     */
    public Filter pre;

    /**
     * The source filter of the chain
     */
    public Filter source;


    /**
     * Used for NULL_INSTANCE; toString and outJSON throw on it because all fields are null.
     */
    public FilterState()
    {
    }

    public FilterState(Filter result, Filter pre, Filter source)
    {
        this.result = result;
        this.pre = pre;
        this.source = source;
    }

    @Override
    public String toString()
    {
        return "result: " + result.outShort() + " pre: " + pre.outShort() + " source: " + source.outShort();
    }

    /**
     * Serialize the state to JSON
     *
     * @return A JSON representation of the state
     */
    public String outJSON()
    {
    	// Filters are referred to by hashCode; inJSON looks them up by that key in the decoded
    	// state.
    	return "{\"state\":" + result.outJSON() + ", \"result\":" + result.hashCode() + ", \"pre\":" + pre.hashCode() +
        ", \"source\":" + source.hashCode() + "}";
    }

    /**
     * Deserialize a state from JSON
     *
     * @param data The serialized JSON string
     */
    public static FilterState inJSON(String data)
    {
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(data);
        
        return inJSON(element);
    }
    
    public static FilterState inJSON(JsonElement element)
    {
    	HashMap<Integer, Filter> filterMap = new HashMap<Integer, Filter>();
        
        if (element.isJsonObject() == false)
        {
        	// Any malformed or incomplete input ends as IllegalArgumentException, including
        	// missing keys and filters that cannot be found.
        	throw new IllegalArgumentException();
        }
        
        JsonObject jo = element.getAsJsonObject();
        
        try
        {
	        Filter.decodeJSONArray(jo.get("state").getAsJsonArray(), filterMap);
	        
	        Filter result = filterMap.get(jo.get("result").getAsInt());
	        Filter pre = filterMap.get(jo.get("pre").getAsInt());
	        Filter source = filterMap.get(jo.get("source").getAsInt());
	        
	        if (result != null && pre != null && source != null)
	        {
	        	return new FilterState(result, pre, source);
	        }
	        
        }
        catch (Exception e){}

        // this was not a valid state
        throw new IllegalArgumentException();
    }
    
    public static FilterState NULL_INSTANCE = new FilterState();
}
