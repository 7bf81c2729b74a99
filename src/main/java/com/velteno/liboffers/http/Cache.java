/*
 * Stores Serializable objects as files in the app's cache directory, one file per item, named
 * prefix + id + separator + expiry time in milliseconds. Writes build that name and serialize into
 * it. Reads and deletes list the directory through a FilenameFilter that parses names back into id
 * and timestamp. Expiry exists only in the file name: getCacheItemForId never checks it, so an
 * expired item keeps being returned until clearCacheOfAllItemsExpiringBefore deletes it. Every
 * method reads the cache directory from context, so that field must be set before any call.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;

@EBean
public class Cache {
    
    /************* Variables *************/
    
    static final String FILE_PREFIX = "ptocache_";
    /**
     * Splits the id from the expiry timestamp, e.g. id "offers" with expiry 1000 gives
     * "ptocache_offers_-_1000". Lookups use the first occurrence, so an id that itself contains
     * this separator never matches its own file.
     */
    static final String FILE_TIMESTAMP_SEPARATOR = "_-_";
    
    /**
     * Used only to find the cache directory.
     */
    @RootContext
    Context context;
    
    /************* Public *************/
    
    public Object getCacheItemForId(String uniqueId)
    {
        if (uniqueId == null || uniqueId .isEmpty())
        {
            throw new IllegalArgumentException("Bad ID");
        }
        
        // Find the cache file for the item ID
        File cacheFile = getCacheFileForIdIfExists(uniqueId);
        // A missing or unreadable file gives the same null as a cache miss.
        if (cacheFile == null || !cacheFile.canRead())
        {
            return null;
        }
        
        // Load in the item
        Object anObject = null;
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(cacheFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            anObject = in.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            anObject = null;
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Only the file stream is closed; the ObjectInputStream holds no descriptor of its
            // own.
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return anObject;
    }
    
    /**
     * Deletes every file for this id, whatever its expiry, before writing. Without this, an older
     * file with a different expiry would remain, and lookups could return either one, because
     * File.list gives no guaranteed order.
     */
    public void replaceCacheItemForId(String uniqueId, Serializable anObject, Date expiryDate)
    {
        // Only one item ever for a specific id, so clear out all others
        clearCacheOfAllItemsWithId(uniqueId);
        putCacheItemForId(uniqueId, anObject, expiryDate);
    }
    
    /**
     * Does not remove existing files for the id. The same id and expiry overwrites; a different
     * expiry adds a second file.
     */
    public void putCacheItemForId(String uniqueId, Serializable anObject, Date expiryDate)
    {
        if (uniqueId == null || uniqueId.isEmpty())
        {
            throw new IllegalArgumentException("Bad ID");
        }
        if (anObject == null)
        {
            throw new IllegalArgumentException("Null object");
        }

        // Throws IllegalArgumentException here if expiryDate is null.
        File cacheFile = getCacheFileForWrite(uniqueId, expiryDate);
        
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try {
            // The constructor creates the file, so a failure in writeObject leaves an empty or
            // partial file. A later read of it fails to deserialize and returns null.
            fileOut = new FileOutputStream(cacheFile);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(anObject);
            fileOut.getFD().sync();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        } finally {
            // Closing the ObjectOutputStream also closes fileOut. The else branch covers the case
            // where the ObjectOutputStream constructor threw.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ;
                }
            } else if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
    }
    
    public void clearCacheOfAllItems()
    {
        File cachedir = context.getCacheDir();

        // Matches the prefix anywhere in the name, not only at the start, and ignores id and
        // expiry.
        FilenameFilter only = new FilenameFilter() { 
            public boolean accept(File dir, String name) {
                boolean containsString = name.contains(FILE_PREFIX);
                return containsString;
            } 
        };
        
        String[] children = cachedir.list(only);

        for (String s: children) {
            File f = new File(cachedir + "/" + s);
            // Results of delete are ignored; a file that cannot be deleted stays.
            f.delete();
        }
    }
    
    /**
     * Deletes items whose encoded expiry is at or before date. With date at 1500 ms,
     * "ptocache_offers_-_1000" is deleted (1000 <= 1500) and "ptocache_offers_-_2000" is kept.
     */
    public void clearCacheOfAllItemsExpiringBefore(final Date date)
    {
        File cachedir = context.getCacheDir();
        
        FilenameFilter only = new FilenameFilter() { 
            public boolean accept(File dir, String name) {
                
                if (!name.contains(FILE_PREFIX))
                {
                    return false;
                }
                
                // The timestamp is at the end, after the separator
                int locationOfSeparator = name.indexOf(FILE_TIMESTAMP_SEPARATOR);
                if (locationOfSeparator == -1)
                {
                    return false;
                }
                
                // Extract the cached date
                String timestampString = name.substring(
                        locationOfSeparator + FILE_TIMESTAMP_SEPARATOR.length(), 
                        name.length());
                Long timestampMillis = null;
                try
                {
                    timestampMillis = new Long(timestampString);
                } 
                catch (NumberFormatException ex)
                {
                    // A name whose suffix is not a number is kept, not deleted.
                    return false;
                }
                
                // Compare with the working date
                Long lastAvailableMillis = date.getTime();
                if (timestampMillis == null ||
                    timestampMillis > lastAvailableMillis)
                {
                    return false;
                }
                
                return true;
            } 
        };
        
        String[] children = cachedir.list(only);

        for (String s: children) {
            File f = new File(cachedir + "/" + s);
            f.delete();
        }
    }
    
    /**
     * Compares the whole part before the separator with prefix + id. For id "off",
     * "ptocache_offers_-_1000" does not match because its id part is "offers".
     */
    public void clearCacheOfAllItemsWithId(final String uniqueIdentifier)
    {
        File cachedir = context.getCacheDir();
        
        FilenameFilter only = new FilenameFilter() { 
            public boolean accept(File dir, String name) {
                
                if (!name.contains(FILE_PREFIX))
                {
                    return false;
                }
                
                // The timestamp is at the end, after the separator
                int locationOfSeparator = name.indexOf(FILE_TIMESTAMP_SEPARATOR);
                if (locationOfSeparator == -1)
                {
                    return false;
                }
                
                String stringWithoutTimestamp = name.substring(0,locationOfSeparator);
                if (stringWithoutTimestamp.equals(FILE_PREFIX + uniqueIdentifier))
                {
                    return true;
                }
                
                return false;
            }
        };
        
        String[] children = cachedir.list(only);

        for (String s: children) {
            File f = new File(cachedir + "/" + s);
            f.delete();
        }
    }
    
    /************* Private *************/
    
    private File getCacheFileForIdIfExists(final String uniqueId)
    {
        File cachedir = context.getCacheDir();
        
        // Needs no separate prefix check, because the equals test below includes the prefix.
        FilenameFilter only = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                
                // The timestamp is at the end, after the separator
                int locationOfSeparator = name.indexOf(FILE_TIMESTAMP_SEPARATOR);
                if (locationOfSeparator == -1)
                {
                    return false;
                }
                
                String stringWithoutTimestamp = name.substring(0,locationOfSeparator);
                if (stringWithoutTimestamp.equals(FILE_PREFIX + uniqueId))
                {
                    return true;
                }
                
                return false;
            }
        };
        
        String[] children = cachedir.list(only);
        
        // list returns null if the directory cannot be read; that case is treated as a miss.
        if (children == null ||
            children.length <= 0)
        {
            return null;
        }
        
        // If several files share the id, the first one listed wins, and that order is not defined.
        File f = new File(cachedir + "/" + children[0]);
        return f;
    }
    
    private File getCacheFileForWrite(String uniqueId, Date expiryDate)
    {
        if (expiryDate == null)
        {
            throw new IllegalArgumentException("No expiry set");
        }
        
        if (uniqueId == null || uniqueId.isEmpty())
        {
            throw new IllegalArgumentException("No ID set");
        }
        
        File cachedir = context.getCacheDir();
        // Example: id "offers" with expiry 1000 ms gives "<cacheDir>/ptocache_offers_-_1000".
        return new File(cachedir.getPath() + "/" + 
                FILE_PREFIX + uniqueId + FILE_TIMESTAMP_SEPARATOR + expiryDate.getTime());
    }
}
