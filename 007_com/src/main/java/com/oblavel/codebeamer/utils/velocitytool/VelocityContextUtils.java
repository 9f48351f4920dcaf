package com.oblavel.codebeamer.utils.velocitytool;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * A simple utility for copying velocity contexts.
 */
public class VelocityContextUtils
{
	/**
	 * Copies key-values from a map to a velocity context.
	 * 
	 * @param ctx
	 * @param data
	 */
	public static void putMap (VelocityContext ctx, Map<String,?> data)
	{
		if (data != null)
		{
			for (Map.Entry<String,?> entry : data.entrySet())
			{
				ctx.put (entry.getKey(), entry.getValue());
			}
		}
	}
	
	
	/**
	 * Converts a velocity context to a map representation.
	 * @param velocityContext
	 */
	public static Map<String,Object> convertVelocityContextToMap (Context velocityContext)
	{
		final Map<String,Object> result = new HashMap<String,Object>();
		
		// Every key is cast to String, so a context with a key of another type fails with a
		// ClassCastException.
		for (Object key :  velocityContext.getKeys())
		{
			result.put ((String) key, velocityContext.get((String) key));
		}
		
		return result;
	}
	
	/**
	 * Copies all the elements from a velocity context to another
	 * 
	 * @param from
	 * @param to
	 * @return the target context
	 */
	public static VelocityContext copyVelocityContextTo (VelocityContext from, VelocityContext to)
	{
		// Only the top-level keys of the source are copied; values are shared, not cloned, and
		// keys already in the target are overwritten.
		Map<String,Object> asMap = convertVelocityContextToMap (from);
		// and back (heavy, but works for now).
		putMap (to, asMap);
		
		return to;
	}
}
