/*
 * Persists three integers (a db value, a level and a score) as decimal strings, each in its own
 * RMS record store opened by the constructor. Each save method appends a new record, each load
 * method parses every record in ID order and returns the last value parsed, and each replace
 * method overwrites record 1. Every failure is swallowed, so a load returns the last value parsed
 * in this or an earlier call, or the field's starting value (0, or 1 for the level).
 */
package cyvomex;

import javax.microedition.rms.RecordStore;

/**
 * Record storage class
 *
 */
public final class RecordStorage {

  /**
   * A store stays null if opening it failed; later calls on it then throw into their catch blocks
   * and do nothing.
   */
  public RecordStore levelStore = null;
  private RecordStore scoreStore = null;
  private RecordStore dbStore = null;

  /**
   * Kept across calls, so a load that parses nothing returns the value from an earlier load.
   */
  private int recordValue;
  // Level 1 is always unlocked, so an empty level store reads as 1.
  private int levelValue = 1;
  private int scoreValue;

    /**
     * Opens the record stores
     */
    public RecordStorage()
    {
          try
          {
            // Passing true creates the store when it does not exist; each open has its own try so
            // one failure leaves the others open.
            dbStore = RecordStore.openRecordStore("Birdsdb", true);
          }
          catch(Exception e) {}

          try
          {
            levelStore = RecordStore.openRecordStore("LEVEL", true);
          }
          catch(Exception e) {}

          try
          {
            scoreStore = RecordStore.openRecordStore("Score", true);
          }
          catch(Exception e) {}
    }


    public final synchronized void saveDb(String str)
    {
        byte[] b = str.getBytes();

        try
        {
                // Appends rather than overwrites, so the store grows by one record per call.
                dbStore.addRecord(b, 0, b.length);
        }
        catch (Exception er) {}
    }

    public final int loadDb()
    {
        try
        {
                // The buffer starts at 5 bytes and grows only for larger records; len limits each
                // parse to the current record's bytes.
                byte[] b = new byte[5];
                // IDs are read from 1 up to the record count; a missing ID or a non-numeric record
                // throws and ends the loop with the value parsed so far.
                for (int rId = 1; rId <= dbStore.getNumRecords(); rId++)
                {
                        if(dbStore.getRecordSize(rId)>b.length)
                        {
                                b = new byte[dbStore.getRecordSize(rId)];
                        }

                        // get record from storage
                        int len = dbStore.getRecord(rId, b, 0);

                        // convert it to string
                        String s = new String(b, 0, len);

                        // convert string to integer
                        recordValue = Integer.parseInt(s);

                }
        }
        catch (Exception erer) {}

    // With records "3" then "7" this returns 7.
    return recordValue;
    }

    public final synchronized void saveLevel(String str)
    {
        byte[] b = str.getBytes();
        try
        {
                levelStore.addRecord(b, 0, b.length);

        }
        catch (Exception er) {}
    }

    public final int loadLevel()
    {
        try
        {
             byte[] b = new byte[5];
                for (int rId = 1; rId <= levelStore.getNumRecords(); rId++)
                {
                    if(levelStore.getRecordSize(rId)>b.length)
                    {
                            b = new byte[levelStore.getRecordSize(rId)];
                    }

                    // get record from storage
                    int len = levelStore.getRecord(rId, b, 0);
                    String s = new String(b, 0, len);

                    levelValue = Integer.parseInt(s);

                }
        }
        catch (Exception erer) {}

        return levelValue;
    }

    public final void replaceLevel(String str)
    {
        byte[] b = str.getBytes();
        try
        {
                // Overwrites only record 1 and throws into the catch, saving nothing, when the
                // store has no records yet.
                levelStore.setRecord(1, b, 0, b.length);

        }
        catch(Exception er) {}

        return;
    }

    public final synchronized void saveScore(String str)
    {
        byte[] b = str.getBytes();
        try
        { 
                // Each call adds a record; loadScore returns the value of the last one.
                scoreStore.addRecord(b, 0, b.length);
        }
        catch (Exception er) {}
    }

    public final int loadScore()
    {
        try
        {
                byte[] b = new byte[5];
                for (int rId = 1; rId <= scoreStore.getNumRecords(); rId++)
                {
                        if(scoreStore.getRecordSize(rId)>b.length)
                        {
                                b = new byte[scoreStore.getRecordSize(rId)];
                        }

                        // get record from storage
                        int len = scoreStore.getRecord(rId, b, 0);

                        // convert it to string
                        String s = new String(b, 0, len);

                        // convert string to integer
                        scoreValue = Integer.parseInt(s);

                }
        }
        catch (Exception erer){}

        return scoreValue;
    }

    public final void replaceScore(String str)
    {
         byte[] b = str.getBytes();
        try
        {
             // Like replaceLevel, this needs record 1 to exist already.
             scoreStore.setRecord(1, b, 0, b.length);
        }
        catch(Exception err) {}

      return;
    }


}
