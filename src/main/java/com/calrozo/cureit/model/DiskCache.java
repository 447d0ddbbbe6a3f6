/*
 * Caches fetched ailments, remedies, ingredients, comments, users and community activity in a
 * local SQLite database managed by the nested helper. Each entity type has its own table keyed by
 * its id text. Separate per-URL tables hold, for each request URL, a comma-joined list of the ids
 * that request returned, in order. Writes save the entity rows first and then replace the URL's id
 * list. Reads look up the URL's list, split it and query each id, so a listed id with no row is
 * skipped. Remedy rows keep their comment, ailment and ingredient ids in text columns and are
 * rebuilt by further lookups, so those parts must be stored for a remedy to read back whole.
 */
package com.calrozo.cureit.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All the fetched models should go through this class. So this is a layer of cache. It uses SQLITE as temporary
 * data store for remedies and related stuff.
 */
public class DiskCache {
    /**
     * Every method asks this helper for the writable database; SQLiteOpenHelper opens it, creating
     * or upgrading the schema, on first use and returns the open instance afterwards.
     */
    private DatabaseHelper dbHelper;

    public DiskCache(Context context){
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Returns ailments in the order the URL's stored id list names them. An unknown URL gives an
     * empty list. A failure part way returns the ailments gathered so far, since the catch sits
     * outside the loop.
     */
    public List<Ailment> getAilmentsByUrl(String url){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<Ailment> result = new ArrayList<Ailment>();

        try{
            List<String> guids = getAilmentsCache( url );
            for( String g : guids ){
                Cursor c = db.query(DatabaseHelper.AILMENT_TABLE_NAME, null, "guid = ?", new String[]{g}, null, null, null, null);
                // guid has no unique constraint in the schema, so every row carrying that guid is
                // added, and an id with no row adds nothing.
                if(c.moveToFirst()){
                    do{
                        Ailment a = cursorToAilment( c );
                        result.add(a);
                    }while( c.moveToNext() );
                }
                c.close();
            }
        }catch(Throwable t){
            t.printStackTrace();
        }

        return result;
    }

    // pass null if you don't want local the ailments to be cached
    public void storeAilments(List<Ailment> ailments, String url ){
        // Rows are written before the URL list, so a later read of the URL finds a row for each
        // listed id.
        for(Ailment a : ailments)
            storeAilment(a);

        // With a null url only the rows change; storeRemedy relies on this to save a remedy's
        // ailments without replacing any URL's list.
        if( url != null )
            updateAilmentsCache( url, ailments );
    }

    /**
     * Updates the row with this guid when exactly one exists, otherwise inserts; errors are
     * printed and not rethrown.
     */
    public void storeAilment(Ailment a){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try{
            ContentValues cv = ailmentToCV( a );
            if ( ailmentExists( a ))
                db.update( DatabaseHelper.AILMENT_TABLE_NAME, cv, "guid = ?", new String[]{ a.AilmentGUID });
            else
                db.insert(DatabaseHelper.AILMENT_TABLE_NAME, null, cv);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }


    /* Remedy Functionality starts here */
    public void storeRemedies(List<Remedy> remedies, String url){
        // Each remedy is stored together with its comments, ingredients and ailments before the
        // URL's id list is replaced in list order.
        for( Remedy r : remedies )
            storeRemedy(r);

        updateRemediesCache( url, remedies );
    }

    /* fetch remedies based on the originating URL */
    public List<Remedy> getRemediesByUrl(String url){
        // Same URL lookup as getAilmentsByUrl over the remedy tables, but each remedy also loads
        // its comments, ailments and ingredients in cursorToRemedy, so one call issues several
        // queries per remedy.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<Remedy> result = new ArrayList<Remedy>();

        try{
            List<String> guids = getRemediesCache( url );
            for( String g : guids ){
                Cursor c = db.query(DatabaseHelper.REMEDY_TABLE_NAME, null, "guid = ?", new String[]{g}, null, null, null, null);
                if(c.moveToFirst()){
                    do{
                        Remedy r = cursorToRemedy( c );
                        result.add(r);
                    }while( c.moveToNext() );
                }
                c.close();
            }
        }catch(Throwable t){
            t.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the stored ailment, changes only isSubscribed and writes it back through the update
     * branch of storeAilment. The ailment must already be stored: getAilmentByGuid returns null
     * otherwise and the next line then throws.
     */
    public void updateAilmentFavStatus(String ailmentGuid, boolean isFav){
        Ailment a = getAilmentByGuid( ailmentGuid );
        a.isSubscribed = isFav;
        storeAilment( a );
    }

    /*Description: Gets remedy by Id*/
    public Remedy getRemedyById(String remedyId){
        // Returns the first row with that guid, or null when none matches or the query fails.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Remedy r = null;
        try{
            Cursor c = db.query(DatabaseHelper.REMEDY_TABLE_NAME, null, "guid = ?", new String[]{remedyId}, null, null, null, null);
            if( c.moveToFirst() ){
                r = cursorToRemedy(c);
            }
            c.close();
        }catch(Throwable t){
            t.printStackTrace();
        }
        return r;
    }

    /**
     * Upserts the remedy row by guid, then saves its comments with their authors, its ingredients
     * and its ailments as rows of their own, so cursorToRemedy can resolve the id lists that
     * remedyToCV writes. An exception that escapes a step is printed here and skips the steps
     * after it.
     */
    public void storeRemedy(Remedy r){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try{
            ContentValues cv = remedyToCV( r );
            if ( remedyExists( r ))
                db.update( DatabaseHelper.REMEDY_TABLE_NAME, cv, "guid = ?", new String[]{ r.RemedyGUID });
            else
                db.insert(DatabaseHelper.REMEDY_TABLE_NAME, null, cv);

            //storing additional remedy parameters for foreign key references
            storeComments(r.Comments);
            // A null url leaves every ingredient URL list as it was; only the rows are upserted.
            storeIngredients( r.Ingredients, null );
            storeAilments( r.Ailments, null );

        }catch(Throwable t){
            t.printStackTrace();
        }
    }
    /* Fetches list of ingredients for a given url request */
    public List<Ingredient> getIngredientsByUrl(String url){
        // Ingredient rows match on ingredientId rather than guid; otherwise the lookup, ordering
        // and failure handling follow getAilmentsByUrl.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<Ingredient> result = new ArrayList<Ingredient>();

        try{
            List<String> ids = getIngredientsCache( url );
            for( String s : ids ){
                Cursor c = db.query(DatabaseHelper.INGREDIENT_TABLE_NAME, null, "ingredientId = ?", new String[]{ s }, null, null, null, null);
                if(c.moveToFirst()){
                    do{
                        Ingredient a = cursorToIngredient( c );
                        result.add(a);
                    }while( c.moveToNext() );
                }
                c.close();
            }
        }catch(Throwable t){
            t.printStackTrace();
        }

        return result;
    }

    /* Fetches the community activity for a request Url */
    public List<CommunityActivity> getCommunityActivityByUrl(String url){
        // Rows match on activityId. cursorToCommunity throws for a stored event text that names no
        // Event constant; that exception is caught below and the activities read before it are
        // returned.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<CommunityActivity> result = new ArrayList<CommunityActivity>();

        try{
            List<String> ids = getCommunityCache( url );
            for( String s : ids ){
                Cursor c = db.query(DatabaseHelper.COMMUNITY_TABLE_NAME, null, "activityId = ?", new String[]{ s }, null, null, null, null);
                if(c.moveToFirst()){
                    do{
                        CommunityActivity ca = cursorToCommunity( c );
                        result.add(ca);
                    }while( c.moveToNext() );
                }
                c.close();
            }
        }catch(Throwable t){
            t.printStackTrace();
        }

        return result;
    }

    /**
     * Saves each activity row, then its remedy and its user, and only after the loop replaces the
     * URL's activity id list. A failure on any activity is printed and skips the remaining
     * activities as well as the URL list update.
     */
    public void storeActivity(List<CommunityActivity> ca, String url ){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try{
            for(CommunityActivity a : ca){
                ContentValues cv = activityToCV( a );
                // An activity stored before is replaced, so reads return it once.
                db.delete( DatabaseHelper.COMMUNITY_TABLE_NAME, "activityId = ?", new String[]{ a.id } );
                db.insert( DatabaseHelper.COMMUNITY_TABLE_NAME, null , cv);

                // Inserting the remedy and user. The feed's remedy holds only the event's comment,
                // so a remedy read before keeps its other comments.
                Remedy stored = getRemedyById(a.remedy.RemedyGUID);
                // The stored copy is read before storeRemedy below overwrites the row; reading it
                // afterwards would return only the feed's comments.
                if (stored != null) {
                    List<String> ids = new ArrayList<String>();
                    for (RemedyComment c : a.remedy.Comments)
                        ids.add(c.commentId);
                    // Comments already in the feed remedy come first and stored ones not among
                    // them are appended, changing the caller's remedy object. For example feed
                    // comments [c3] and stored [c1, c3] give [c3, c1].
                    for (RemedyComment c : stored.Comments)
                        if (!ids.contains(c.commentId))
                            a.remedy.Comments.add(c);
                }
                // Writes the merged comment id list into the remedy row and upserts each of those
                // comments.
                storeRemedy(a.remedy);
                // storeUser inserts only a user not yet stored, so an existing user's name stays
                // as it was.
                storeUser(a.user);
            }
            // The list keeps the order of ca, which getCommunityActivityByUrl reproduces on read.
            updateActivityCache(url, ca);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Indexes follow COMMUNITY_TABLE_SQL: 1 event, 2 userId, 3 remedyId, 5 commentId, 6
     * activityId. The date column (4) is not read. Event.valueOf throws IllegalArgumentException
     * unless the stored text names an Event constant, so it must accept what activityToCV
     * wrote. The remedy and user come from further queries and are null when no row matches.
     */
    public CommunityActivity cursorToCommunity(Cursor c){
        CommunityActivity ca = new CommunityActivity();
        ca.commentId = c.getString( 5 );
        ca.event = CommunityActivity.Event.valueOf( c.getString(1));
        ca.id = c.getString( 6 );
        // Each activity therefore costs a remedy lookup, which in turn loads that remedy's
        // comments, ailments and ingredients.
        ca.remedy = getRemedyById( c.getString( 3 ));
        ca.user = getUser( c.getString( 2 ));
        return ca;
    }

    /**
     * Only the ids of the user and remedy go into this row, so both must be non-null; their full
     * rows are saved separately by storeActivity. No date value is put, so that column stays null
     * on insert.
     */
    public ContentValues activityToCV(CommunityActivity ca){
        ContentValues cv = new ContentValues();
        cv.put( "event", ca.event.toString());
        cv.put( "userId", ca.user.UserId );
        cv.put( "remedyId", ca.remedy.RemedyGUID );
        cv.put( "commentId", ca.commentId );
        cv.put( "activityId", ca.id );
        return cv;
    }

    /**
     * Rows are always upserted; the URL list is replaced only when url is given, as in
     * storeAilments.
     */
    public void storeIngredients(List<Ingredient> ingredients, String url){
        for( Ingredient i : ingredients )
            storeIngredient(i);

        if( url != null )
            updateIngredientsCache( url, ingredients );
    }


    /**
     * This nukes everything related to ailments as well as sets the remedy Favorites to false.
     */
    public void clearFavs(){
        // After this, getAilmentsByUrl returns empty lists and remedies read back drop their
        // ailments until ailments are stored again.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try{
            // A null where clause applies to every row, here and in the update below.
            db.delete(DatabaseHelper.AILMENT_TABLE_NAME, null, null);
            db.delete(DatabaseHelper.AILMENTS_CACHE_TABLE_NAME, null, null);

            ContentValues cv = new ContentValues();
            // cursorToRemedy reads the flag as an integer and treats anything but 1 as not
            // favourite.
            cv.put("isFavorite", false);

            db.update( DatabaseHelper.REMEDY_TABLE_NAME, cv, null, null );
        }catch(Throwable t){

        }
    }


    /**
     * Upsert keyed on ingredientId, following the same exactly-one-row test as storeAilment.
     */
    public void storeIngredient(Ingredient i){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try{
            ContentValues cv = ingredientToCV( i );
            if ( ingredientExists( i ))
                db.update( DatabaseHelper.INGREDIENT_TABLE_NAME, cv, "ingredientId = ?", new String[]{ i.IngredientId });
            else
                db.insert(DatabaseHelper.INGREDIENT_TABLE_NAME, null, cv);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * True only when exactly one row has the guid; no match, several matches or a failed query all
     * give false, which sends storeRemedy down the insert branch.
     */
    private boolean remedyExists(Remedy r) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ret = false;
        try{
            Cursor c = db.query(DatabaseHelper.REMEDY_TABLE_NAME, null, "guid = ?", new String[]{ r.RemedyGUID }, null, null, null, null);
            if (c!=null && c.getCount()==1){
                ret = true;
            }
            c.close();
        }catch(Throwable t){
            t.printStackTrace();
        }
        return ret;
    }

    /**
     * First row with the guid, or null when none matches or the query fails; used by
     * updateAilmentFavStatus and to resolve a remedy's ailment ids.
     */
    private Ailment getAilmentByGuid(String guid){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Ailment a = null;
        try{
            Cursor c = db.query(DatabaseHelper.AILMENT_TABLE_NAME, null, "guid = ?", new String[]{guid}, null, null, null, null);
            if( c.moveToFirst() ){
                a = cursorToAilment(c);
            }
            c.close();
        }catch(Throwable t){
            t.printStackTrace();
        }
        return a;
    }
    /**
     * Same exactly-one-row test as remedyExists, on the ailment guid.
     */
    private boolean ailmentExists(Ailment a) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ret = false;
        try{
            Cursor c = db.query(DatabaseHelper.AILMENT_TABLE_NAME, null, "guid = ?", new String[]{ a.AilmentGUID }, null, null, null, null);
            if (c!=null && c.getCount()==1){
                ret = true;
            }
            c.close();
        }catch(Throwable t){
            t.printStackTrace();
        }
        return ret;
    }

    /**
     * Matches on remedy_comment_id, the comment's own id, not on the remedy it belongs to.
     */
    private boolean commentExists(RemedyComment comment) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ret = false;
        try{
            Cursor c = db.query(DatabaseHelper.COMMENT_TABLE_NAME, null, "remedy_comment_id = ?", new String[]{ comment.commentId }, null, null, null, null);
            if (c!=null && c.getCount()==1){
                ret = true;
            }
            c.close();
        }catch(Throwable t){
            t.printStackTrace();
        }
        return ret;
    }

    /**
     * Same exactly-one-row test, on ingredientId.
     */
    private boolean ingredientExists(Ingredient i) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ret = false;
        try{
            Cursor c = db.query(DatabaseHelper.INGREDIENT_TABLE_NAME, null, "ingredientId = ?", new String[]{ i.IngredientId }, null, null, null, null);
            if (c!=null && c.getCount()==1){
                ret = true;
            }
            c.close();
        }catch(Throwable t){
            t.printStackTrace();
        }
        return ret;
    }

    /**
     * Indexes follow AILMENT_TABLE_SQL: 2 guid, 3 name, 4 remediesCount, 5 isSubscribed; column 1
     * is not read.
     */
    private Ailment cursorToAilment(Cursor c){
        Ailment a = new Ailment();
        // no imageUrl, hence skipping it for now
        a.AilmentGUID = c.getString( 2 );
        a.Name = c.getString( 3 );
        a.NoOfRemedies = c.getInt(4);
        // isSubscribed is written from a boolean in ailmentToCV and read here as true only when
        // the stored value is 1.
        a.isSubscribed = c.getInt(5) == 1;
        return a;
    }
    /**
     * cache_key is not put, so it stays null on insert and unchanged on update.
     */
    private ContentValues ailmentToCV(Ailment a){
        ContentValues cv = new ContentValues();
        // no imageUrl, hence skipping it for now
        cv.put( "guid", a.AilmentGUID );
        cv.put( "name", a.Name );
        cv.put( "remediesCount", a.NoOfRemedies );
        cv.put( "isSubscribed", a.isSubscribed );
        return cv;
    }

    /**
     * Holds the scalar fields plus three comma-joined id lists. A list column is put only when its
     * list has entries, so on update an empty list leaves the ids stored before in place, and on
     * insert the column stays null.
     */
    private ContentValues remedyToCV(Remedy r){
        ContentValues cv = new ContentValues();
        cv.put("guid", r.RemedyGUID);
        cv.put("name", r.Name);
        cv.put("description", r.Description);
        cv.put("userId", r.CreatedBy);
        cv.put("noOfLikes", r.NoOfLikes);
        // SQLite matches column names regardless of case, so these keys fill noOfDislikes and
        // noOfComments.
        cv.put("NoOfDislikes", r.NoOfDislikes);
        cv.put("NoOfComments", r.NoOfComments);
        cv.put("tinyUrl", r.TinyUrl);
        cv.put("source", r.Source);
        cv.put("title", r.Title);
        cv.put("isFavorite", r.IsFavorite );

        if (r.Ingredients.size() > 0){
            List<String> ids = new ArrayList<String>();
            for( Ingredient i : r.Ingredients )
                ids.add( i.IngredientId );
            // For ingredients with ids a1 and b2 the column holds a1,b2, which cursorToRemedy
            // splits back apart.
            cv.put( "ingredients", collapseId( ids ) );
        }
        if( r.Comments.size() > 0 ){
            List<String> ids = new ArrayList<String>();
            for( RemedyComment c : r.Comments )
                ids.add( c.commentId );
            cv.put( "comments", collapseId( ids ) );
        }
        if( r.Ailments.size() > 0 ){
            List<String> ids = new ArrayList<String>();
            for( Ailment a : r.Ailments )
                ids.add( a.AilmentGUID );
            cv.put( "ailments", collapseId( ids ) );
        }
        return cv;
    }

    /**
     * Indexes follow REMEDY_TABLE_SQL: 1 guid, 2 name, 3 description, 4 userId, 5 ingredients, 6
     * ailments, 7 comments, 8 to 10 counts, 11 tinyUrl, 12 source, 13 title, 14 isFavorite. Each
     * id in the three list columns costs one more query, and ids with no row are dropped, so a
     * remedy can read back with fewer parts than it was stored with.
     */
    private Remedy cursorToRemedy(Cursor c){
        Remedy r = new Remedy();

        r.RemedyGUID = c.getString( 1 );
        r.Description = c.getString( 3 );
        r.Name = c.getString( 2 );
        r.IsFavorite = c.getInt(14) == 1;
        r.NoOfComments = c.getInt( 10 );
        r.NoOfDislikes = c.getInt( 9 );
        r.NoOfLikes = c.getInt( 8 );
        r.TinyUrl = c.getString(11);
        r.Source = c.getString( 12 );
        r.Title = c.getString(13);
        r.CreatedBy = c.getString(4);

        // A null list column gives an empty list through splitIds, so no lookups follow.
        String commentsIds = c.getString( 7 );
        List<String> commentsList = splitIds(commentsIds);
        for( String s : commentsList ){
            RemedyComment rc = getComment(s);
            if( rc != null ) r.Comments.add( rc );
        }

        String ailmentsGuids = c.getString( 6 );
        List<String> ailmentsList = splitIds(ailmentsGuids);
        for( String s : ailmentsList ){
            Ailment a = getAilmentByGuid(s);
            if( a != null ) r.Ailments.add( a );
        }

        String ingredientsGuids = c.getString( 5 );
        List<String> ingredientsList = splitIds(ingredientsGuids);
        for( String s : ingredientsList ){
            Ingredient i = getIngredientById(s);
            if( i != null ) r.Ingredients.add( i );
        }

        return r;
    }

    /**
     * Indexes follow INGREDIENT_TABLE_SQL, 1 descr through 5 wiki; column 6 is not read.
     */
    private Ingredient cursorToIngredient(Cursor c){
        Ingredient i = new Ingredient();
        i.Description = c.getString( 1 );
        i.ImageUrl = c.getString( 2 );
        i.IngredientId = c.getString( 3 );
        i.Name = c.getString( 4 );
        i.Wiki = c.getString( 5 );

        return i;
    }

    private ContentValues ingredientToCV(Ingredient i){
        ContentValues cv = new ContentValues();
        cv.put("descr", i.Description );
        cv.put("imageUrl", i.ImageUrl );
        cv.put("ingredientId", i.IngredientId );
        cv.put("name", i.Name );
        cv.put("wiki", i.Wiki );

        return cv;
    }

    /**
     * First ingredient row with the id, or null; used while rebuilding a remedy's ingredient list.
     */
    private Ingredient getIngredientById(String id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Ingredient i = null;
        try{
            Cursor c = db.query(DatabaseHelper.INGREDIENT_TABLE_NAME, null, "ingredientId = ?", new String[]{ id }, null, null, null, null);
            if( c.moveToFirst() ){
                i = cursorToIngredient(c);
            }
            c.close();
        }catch(Throwable t){
            t.printStackTrace();
        }
        return i;
    }

    /**
     * Null yields an empty list; otherwise the text is split on commas, so a1,b2 gives [a1, b2].
     * For non-null input the list is fixed-size, so callers copy it with addAll or only iterate
     * it.
     */
    private List<String> splitIds(String combinedIds){
        List<String> ids = new ArrayList<String>();
        if( combinedIds != null ){
            String[] splitted = combinedIds.split( "," );
            ids = Arrays.asList(splitted);
        }
        return ids;
    }

    /**
     * Joins ids with commas, the inverse of splitIds: [a1, b2] first builds a1,b2, with a trailing
     * comma that is then removed. An id that itself contains a comma comes back from splitIds as
     * two ids.
     */
    private String collapseId(List<String> ids){
        if( ids.size() == 0 ) return "";
        StringBuilder b = new StringBuilder();
        for( String s : ids ){
            b.append( s );
            b.append(",");
        }

        if( b.length() > 0 )
            b.delete( b.length() - 1, b.length() );

        return b.toString();
    }

    public void storeComments(List<RemedyComment> comments){
        // storeComment catches its own errors, so one failed comment does not stop the others.
        for( RemedyComment c : comments )
            storeComment(c);
    }

    /**
     * Upserts by remedy_comment_id and then stores the comment's author. Returns false when a step
     * throws, for example when the comment has no user, since commentToCv reads its id; a false
     * result from storeUser is not passed on.
     */
    public boolean storeComment(RemedyComment c){
        boolean ret = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try{
            if ( commentExists(c) )
                db.update(DatabaseHelper.COMMENT_TABLE_NAME, commentToCv(c), "remedy_comment_id = ?", new String[]{ c.commentId });
            else
                db.insert( DatabaseHelper.COMMENT_TABLE_NAME, null, commentToCv(c) );
            storeUser(c.user);
        }catch(Throwable t){
            t.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the first matching comment with its author loaded, or null when none matches or the
     * query fails.
     */
    public RemedyComment getComment(String commentId){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        RemedyComment c = null;
        try{
            Cursor cursor = db.query(DatabaseHelper.COMMENT_TABLE_NAME, null, "remedy_comment_id = ?", new String[]{ commentId }, null, null, null, null);
            if( cursor.moveToFirst() ){
                c = cursorToComment(cursor);
            }
            cursor.close();
        }catch(Throwable t){
            t.printStackTrace();
        }
        return c;
    }

    /**
     * Only the author's id is kept; the author's name lives in the user table.
     */
    private ContentValues commentToCv(RemedyComment c){
        ContentValues cv = new ContentValues();
        cv.put("remedy_comment_id", c.commentId );
        cv.put("commentText", c.text );
        cv.put("userId", c.user.UserId);
        cv.put("hierarchyCommentId", c.hierarchyCommentId);
        return cv;
    }

    /**
     * Indexes follow COMMENT_TABLE_SQL: 1 id, 2 text, 3 userId, 4 hierarchyCommentId. user is null
     * when no user row has that id.
     */
    private RemedyComment cursorToComment(Cursor c){
        RemedyComment comment = new RemedyComment();
        comment.commentId = c.getString(1);
        comment.hierarchyCommentId = c.getString(4);
        comment.text = c.getString(2);
        comment.user = getUser(c.getString(3));

        return comment;
    }

    /**
     * Insert-only: a user already stored is left as it is and true is returned. False means the
     * insert gave no positive row id or a step threw, for example for a null user.
     */
    public boolean storeUser(User u){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ret = true;
        try{
            User stored = getUser(u.UserId);
            if ( stored == null ){
                long rowId = db.insert(DatabaseHelper.USER_TABLE_NAME, null, userToCV(u));
                if ( rowId <= 0 )
                    ret = false;
            }
        }catch(Throwable t){
            t.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * First user row with the id, or null when none matches or the query fails.
     */
    public User getUser(String userId){
        User u = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try{
            Cursor c = db.query(DatabaseHelper.USER_TABLE_NAME, null, "userId = ?", new String[]{ userId }, null, null, null, null);
            if ( c.moveToFirst() ){
                u = cursorToUser(c);
            }
            c.close();
        }catch(Throwable t){
            t.printStackTrace();
        }
        return u;
    }

    /**
     * Keeps one row per url whose ids column holds the list joined by collapseId; an empty list is
     * stored as an empty string.
     */
    private void updateAilmentsCache( String url, List<Ailment> ailments ){
        List<String> ids = new ArrayList<String>();
        for( Ailment a : ailments )
            ids.add(a.AilmentGUID);

        String val = collapseId(ids);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("url", url );
        cv.put("ids", val);
        // The newest list for the url replaces the one stored before, which reads would return.
        db.delete( DatabaseHelper.AILMENTS_CACHE_TABLE_NAME, "url = ?", new String[]{ url } );
        db.insert( DatabaseHelper.AILMENTS_CACHE_TABLE_NAME, null, cv );
    }

    /**
     * Activity ids are joined in list order and replace any list stored before for the url, like
     * the other list updates.
     */
    private void updateActivityCache(String url, List<CommunityActivity> activities){
        List<String> ids = new ArrayList<String>();
        for( CommunityActivity a : activities )
            ids.add(a.id);

        String val = collapseId(ids);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("url", url );
        cv.put("ids", val);
        db.delete( DatabaseHelper.COMMUNITY_CACHE_TABLE_NAME, "url = ?", new String[]{ url } );
        db.insert( DatabaseHelper.COMMUNITY_CACHE_TABLE_NAME, null, cv );
    }

    /**
     * Remedy guids are joined in list order, so getRemediesByUrl returns remedies in the order
     * they were stored.
     */
    private void updateRemediesCache( String url, List<Remedy> remedies ){
        List<String> ids = new ArrayList<String>();
        for( Remedy r : remedies )
            ids.add(r.RemedyGUID);

        String val = collapseId(ids);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("url", url );
        cv.put("ids", val);
        // The newest list for the url replaces the one stored before, which reads would return.
        db.delete( DatabaseHelper.REMEDIES_CACHE_TABLE_NAME, "url = ?", new String[]{ url } );
        db.insert( DatabaseHelper.REMEDIES_CACHE_TABLE_NAME, null, cv );
    }

    /**
     * Ingredient ids are joined in list order; deleting first leaves a single row per url for the
     * lookup to read.
     */
    private void updateIngredientsCache( String url, List<Ingredient> ingredients ){
        List<String> ids = new ArrayList<String>();
        for( Ingredient i : ingredients )
            ids.add(i.IngredientId);

        String val = collapseId(ids);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("url", url );
        cv.put("ids", val);
        db.delete( DatabaseHelper.INGREDIENTS_CACHE_TABLE_NAME, "url = ?", new String[]{ url } );
        db.insert( DatabaseHelper.INGREDIENTS_CACHE_TABLE_NAME, null, cv );
    }

    /**
     * Reads column 2, the ids column, from the first row for the url; an unknown url gives an
     * empty list. There is no try here, so query errors reach the caller, whose catch handles
     * them.
     */
    private List<String> getAilmentsCache(String url){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query( DatabaseHelper.AILMENTS_CACHE_TABLE_NAME, null, "url = ?", new String[]{ url }, null, null, null, null );
        List<String> ids = new ArrayList<String>();

        if( c.moveToFirst() ){
            ids.addAll( splitIds( c.getString(2) ) );
        }
        c.close();

        return ids;
    }

    /**
     * Same lookup as getAilmentsCache on the remedy list table.
     */
    private List<String> getRemediesCache(String url){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<String> ids = new ArrayList<String>();
        Cursor c = db.query( DatabaseHelper.REMEDIES_CACHE_TABLE_NAME, null, "url = ?", new String[]{ url }, null, null, null, null );

        if( c.moveToFirst() ){
            ids.addAll( splitIds( c.getString(2) ) );
        }
        c.close();

        return ids;
    }

    private List<String > getIngredientsCache(String url){
        List<String> ids = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query( DatabaseHelper.INGREDIENTS_CACHE_TABLE_NAME, null, "url = ?", new String[]{ url }, null, null, null, null );

        if( c.moveToFirst() ){
            ids.addAll( splitIds( c.getString(2) ) );
        }
        c.close();

        return ids;
    }

    private List<String > getCommunityCache(String url){
        List<String> ids = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query( DatabaseHelper.COMMUNITY_CACHE_TABLE_NAME, null, "url = ?", new String[]{ url }, null, null, null, null );

        if( c.moveToFirst() ){
            ids.addAll( splitIds( c.getString(2) ) );
        }
        c.close();

        return ids;
    }

    /* ******  Functions related to SQLITE cache ******* */
    private User cursorToUser(Cursor c){
        // Indexes follow USER_TABLE_SQL: 1 userId, 2 name.
        User u = new User();
        u.UserId = c.getString(1);
        u.UserName = c.getString(2);
        return u;
    }
    private ContentValues userToCV(User u){
        ContentValues cv = new ContentValues();
        cv.put("userId", u.UserId);
        cv.put("name", u.UserName);
        return cv;
    }



    /**
     * Owns the schema: the table names, the create statements run by onCreate, and the version
     * that decides when onUpgrade runs.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final static String CACHE_DB_NAME = "CUREIT_CACHE_DB";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
         * drops every table and its cached data.
         */
        private final static int CACHE_DB_VERSION = 6;

        private static final String AILMENT_TABLE_NAME = "ailment";
        private static final String AILMENTS_CACHE_TABLE_NAME = "ailments_cache";
        private static final String REMEDIES_CACHE_TABLE_NAME = "remedies_cache";
        private static final String INGREDIENTS_CACHE_TABLE_NAME = "ingredients_cache";
        private static final String COMMUNITY_CACHE_TABLE_NAME = "community_cache";
        private static final String REMEDY_TABLE_NAME = "remedy";
        private static final String COMMENT_TABLE_NAME = "remedy_comment";
        private static final String INGREDIENT_TABLE_NAME = "ingredient";
        private static final String USER_TABLE_NAME = "user";
        private static final String COMMUNITY_TABLE_NAME = "community";

//      Skipping Remedy - Ailments table to reduce complexity
//      Skipping Remedy - Ingredients table to reduce complexity
//      Remedy and ailments have a many - many relation so cache the ids in separate column with url as the identifier
        private static final String INGREDIENT_TABLE_SQL =
                "create table if not exists ingredient (_id integer primary key, descr text, imageUrl text, ingredientId text, name text, wiki text, cache_url text)";
        /**
         * Column order here fixes the indexes cursorToRemedy reads; adding or moving a column
         * needs matching changes there.
         */
        private static final String REMEDY_TABLE_SQL =
                "create table if not exists remedy (_id integer primary key, guid text, name text, description text, userId text, ingredients text, ailments text, comments text, noOfLikes integer, noOfDislikes integer, noOfComments integer, tinyUrl text, source text, title text, isFavorite integer, cacheUrl text)";
        /**
         * cursorToAilment reads guid at 2 through isSubscribed at 5, so the order matters here
         * too.
         */
        private static final String AILMENT_TABLE_SQL =
                "create table if not exists ailment(_id integer primary key, cache_key text, guid text not null, name text not null, remediesCount int not null, isSubscribed integer)";
        private static final String COMMENT_TABLE_SQL =
                "create table if not exists remedy_comment (_id integer primary key, remedy_comment_id text, commentText text, userId text, hierarchyCommentId text)";
        /**
         * cursorToCommunity reads by index in this order; date at 4 is never written or read.
         */
        private static final String COMMUNITY_TABLE_SQL =
                "create table if not exists community (_id integer primary key, event text, userId text, remedyId text, date integer, commentId string, activityId text)";
        private static final String USER_TABLE_SQL =
                "create table if not exists user (_id integer primary key, userId text, name text)";
        /**
         * All four list tables share the layout _id, url, ids, and the cache getters read ids at
         * index 2.
         */
        private static final String AILMENTS_CACHE_TABLE_SQL =
                "create table if not exists ailments_cache(_id integer primary key, url text, ids text)";
        private static final String REMEDIES_CACHE_TABLE_SQL =
                "create table if not exists remedies_cache(_id integer primary key, url text, ids text)";
        private static final String INGREDIENTS_CACHE_TABLE_SQL =
                "create table if not exists ingredients_cache(_id integer primary key, url text, ids text)";
        private static final String COMMUNITY_CACHE_TABLE_SQL =
                "create table if not exists community_cache (_id integer primary key, url text, ids text)";

        /**
         * The file named by CACHE_DB_NAME is opened or created on the first getWritableDatabase
         * call, not here.
         */
        public DatabaseHelper(Context context) {
            super(context, CACHE_DB_NAME, null, CACHE_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once for a new database file; the if not exists clauses make a run over
            // existing tables harmless.
            db.execSQL( AILMENT_TABLE_SQL );
            db.execSQL( COMMUNITY_TABLE_SQL );
            db.execSQL( COMMENT_TABLE_SQL );
            db.execSQL( INGREDIENT_TABLE_SQL );
            db.execSQL( REMEDY_TABLE_SQL );
            db.execSQL( USER_TABLE_SQL );
            db.execSQL( AILMENTS_CACHE_TABLE_SQL );
            db.execSQL( REMEDIES_CACHE_TABLE_SQL );
            db.execSQL( INGREDIENTS_CACHE_TABLE_SQL );
            db.execSQL( COMMUNITY_CACHE_TABLE_SQL );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is dropped regardless of oldVersion, so any upgrade discards the whole
            // cache rather than migrating it.
            db.execSQL("DROP TABLE IF EXISTS '" + AILMENT_TABLE_NAME + "'");
            db.execSQL("DROP TABLE IF EXISTS '" + COMMUNITY_TABLE_NAME + "'");
            db.execSQL("DROP TABLE IF EXISTS '" + COMMENT_TABLE_NAME + "'");
            db.execSQL("DROP TABLE IF EXISTS '" + INGREDIENT_TABLE_NAME + "'");
            db.execSQL("DROP TABLE IF EXISTS '" + REMEDY_TABLE_NAME + "'");
            db.execSQL("DROP TABLE IF EXISTS '" + USER_TABLE_NAME + "'");
            db.execSQL("DROP TABLE IF EXISTS '" + AILMENTS_CACHE_TABLE_NAME + "'");
            db.execSQL("DROP TABLE IF EXISTS '" + REMEDIES_CACHE_TABLE_NAME + "'");
            db.execSQL("DROP TABLE IF EXISTS '" + INGREDIENTS_CACHE_TABLE_NAME + "'");
            db.execSQL("DROP TABLE IF EXISTS '" + COMMUNITY_CACHE_TABLE_NAME + "'");
            // recreate the dropped tables with the current schema
            onCreate(db);
        }
    }
}
