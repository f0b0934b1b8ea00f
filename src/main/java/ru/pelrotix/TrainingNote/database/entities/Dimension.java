package ru.pelrotix.TrainingNote.database.entities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.HashMap;

import ru.pelrotix.TrainingNote.database.DbExTables;

/**
 * A unit of measure that can have a parent unit. Values are stored in parent (base) units and
 * converted with koef. Both byId overloads share one static cache, and nothing here ever removes
 * an entry from it.
 */
public class Dimension implements Serializable {

	private static HashMap<Long, Dimension> mCache = new HashMap<Long, Dimension>();
	// ****************************
	// Entity
	// ****************************
	public final long 		id;
	public final String 	name;		// Dimension long name
	public final String 	shortName;	// Dimension short name
	public final Dimension 	parent;		// Dimension of base
	public final float 		koef;		// Coefficient for transfer values from parent


	public Dimension(long id, String name, String shortName, Dimension parent, float koef) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.parent = parent;
		this.koef = koef;
	}

	// **************
	// Public methods
	// **************
    // Return base dimension ID
    // If object of parent is null then return self ID
    // Else return ID from parent object
    public long getBaseId() {
        // Only one level is followed. The parent's own parent is not consulted.
        return (parent!=null) ?
                parent.id :
                id;
    }

    // Recalculate base value "value" to user value
    public float fromBaseValue(float value) {
        // koef is base units per user unit. With koef 1000, a base value of 2500 gives 2.5. A koef
        // of 0 gives infinity or NaN.
        return value / koef;
    }

    // Recalculate base value from string to user value
    // If can't recalculate value, return 0
    public float fromBaseValue(String value) {
        float res;
        try {
            // Only unparsable text maps to 0. A null string is not handled by this catch.
            float val = Float.valueOf(value);
            res = fromBaseValue(val);
        }
        catch (NumberFormatException e) {
            res = 0F;
        }
        return res;
    }

    // Recalculate user value "value" to base value
    public float toBaseValue(float value) {
        // With koef 1000, a user value of 2.5 gives 2500.
        return value * koef;
    }

    // Recalculate user value from string to base value
    // If can't recalculate value, return 0
    public float toBaseValue(String value) {
        float res;
        try {
            float val = Float.valueOf(value);
            res = toBaseValue(val);
        }
        catch (NumberFormatException e) {
            res = 0F;
        }
        return res;
    }

    // **************
	// Static methods
	// **************
	public static Dimension byId(Context context, long id) {
		// A cached entry is returned as is, even a "Not found" placeholder, so the database is
		// never read again for that id.
		Dimension res;
		if (!mCache.containsKey(id)) {
			// if not find in cache, we read dims from database and save it to cache
			res = null;
			Cursor c = context.getContentResolver().query(
                    DbExTables.DimensionsTable.getUri(id),
                    null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					// A null base_dim reads as 0, which means no parent. The parent is loaded
					// recursively before this entry is cached, so base_dim chains must not loop
					// back.
					long baseId = c.getLong(c.getColumnIndex("base_dim"));
					res = new Dimension(id,
							c.getString(c.getColumnIndex("dim_name")),
							c.getString(c.getColumnIndex("dim_short_name")),
							(baseId == 0) ? null : byId(context, baseId),
							c.getFloat(c.getColumnIndex("base_koef")));
				}
				c.close();
			}
			// if not find dim in DB, create "Not found" dim
			if (res == null) {
				// The placeholder has koef 1, so conversions leave values unchanged. It is cached
				// under the requested id, not under 0.
				res = new Dimension( 0,
						"Not found",
						"Not found",
						null,
						1F );
			}
			mCache.put(id, res);
		}
		else {
            // Get saved dim from cache
			res = mCache.get(id);
		}
		return res;
	}

    /**
     * Same lookup, but against the dict.dimensions table through a database handle. It fills the
     * same cache as the Context variant.
     */
    public static Dimension byId(SQLiteDatabase db, long id) {
        Dimension res;
        if (!mCache.containsKey(id)) {
            // if not find in cache, we read dims from database and save it to cache
            res = null;
            Cursor c = db.query(
                    "dict.dimensions",
                    null,
                    "_id=" + id,
                    null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    long baseId = c.getLong(c.getColumnIndex("base_dim"));
                    res = new Dimension(id,
                            c.getString(c.getColumnIndex("dim_name")),
                            c.getString(c.getColumnIndex("dim_short_name")),
                            (baseId == 0) ? null : byId(db, baseId),
                            c.getFloat(c.getColumnIndex("base_koef")));
                }
                c.close();
            }
            // if not find dim in DB, create "Not found" dim
            if (res == null) {
                res = new Dimension( 0,
                        "Not found",
                        "Not found",
                        null,
                        1F );
            }
            mCache.put(id, res);
        }
        else {
            // Get saved dim from cache
            res = mCache.get(id);
        }
        return res;
    }
}
