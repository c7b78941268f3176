package com.ixvovio.resource;

import com.ixvovio.game.GameMIDletBDG;
import com.ixvovio.game.ResourceLayout;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Reads resources from JAR or RMS, with PNG palette support. */
public class ResourceManager implements Runnable   {
    //Progress Bar
    Form form;

    /**
     * Indexed by resource type. A JAR resource is looked up as "/" + id + extension, so type 1 id
     * 7 is "/7.png".
     */
    public static final String fileExtensions[] = {
        null, ".png", ".mid", ".str", //0,1,2,3
        null, ".dat", ".plt", "", ".mmf" //4,5,6,7,8
    };

    /**
     * resourceCache[type][id] holds an Image for type 1 and a byte array otherwise. It holds raw
     * PNG bytes when flag 0x20 is set.
     */
    Object resourceCache[][];
    RecordStore recordStores[];
    final int recordCounts[] = ResourceLayout.recordCounts;
    /**
     * One flag byte per resource, at recordOffsets[type] + id. In the code: 1 = RMS, 2 = JAR, 4 =
     * preload, 8 = cached, 0x10 = RMS record has data, 0x20 = keep raw bytes.
     */
    final byte resourceFlags[] = ResourceLayout.resourceFlags;
    /**
     * Start of each type's block in resourceFlags. Slot 0 holds the total over all types.
     */
    int recordOffsets[];
    int loadedCount = 0;
    int pass = 0;
    Gauge loadGauge = null;
    String pendingText = null;
    String loadingText = null;
    String statusText = null;
    GameMIDletBDG midlet;  //Game instance

    /**
     * One byte is below the size markRecords counts as data, so writing this record blanks it.
     */
    static final byte[] emptyRecord = new byte[1];
    private byte[] buffer = null;
    public String label = null;
    /**
     * Static so the static readResource has a Class for getResourceAsStream. It is only set once a
     * ResourceManager has been constructed.
     */
    private static Class callerClass;
      
    public ResourceManager( GameMIDletBDG midlet )
    {
        // remember who we are
        this.midlet = midlet;
        // runtime class used for resource stream lookups
        ResourceManager.callerClass = this.getClass();
        // set up the cache table per resource type
        int n = recordCounts.length;
        resourceCache = new Object[n][];
        recordStores    = new RecordStore[n];
        recordOffsets   = new int[n];
        
        int offset = 0;
        // Offsets accumulate the counts. With recordCounts {0,3,0,2}, type 1 starts at 0, types 2
        // and 3 start at 3, and slot 0 gets 5.
        for( int type=1; type<n; type++ ) // type 0 is skipped
        {
            int count = recordCounts[type];
            // A type with count 0 keeps a null cache row, so any lookup of that type throws.
            if( count > 0 ) {
                // allocate the cache for this resource type 
                resourceCache[type] = new Object[recordCounts[type]];
            }
             recordOffsets[type] = offset;
             recordStores[type]   = null;
             offset += count;
        }        
        // slot 0 holds the total resource count (used as the gauge maximum)
        recordOffsets[0] = offset; 
    }

    /** Release all internal (large) data structures.  
    The resource manager is largely useless after this call.
    */ 
    public void release() {
        // After this, getImage, getBytes and loadResource throw NullPointerException.
        resourceCache = null;
        buffer = null;
    }
    
    /** Start loading in a separate thread. */
    public void startLoad() {
        // run() does the loading and reports through midlet.onLoadResult on this new thread.
        new Thread(this).start();
    }

    /** Initial loader: marks the RMS records and preloads resources while stepping the progress bar. */
    private void loadAll() throws IOException, RecordStoreException {
        showLoading("Initializing...");
        ByteArrayOutputStream retryBuffer = new ByteArrayOutputStream(64);
        try {
            int base = 0;
            int n = recordCounts.length;
            buffer = new byte[20*1024];
            for( int type=1; type<n; type++ ) {
                int count = recordCounts[type];
                if( count < 1 ) continue;
                // Sets 0x10 for RMS records longer than one byte before the passes test it.
                markRecords( type ); // mark records with min. 2 bytes
                // Up to three passes per type. The loop stops once parseRecord handles at least as
                // many entries as were queued in that pass.
                for( pass = 0; pass < 3; pass++ ) {
                    int retries = 0;
                    int nreal = 0;
                    for( int i = 0; i < count; i++ ) {
                        byte f = resourceFlags[base+i];
                        if( (f & 1) != 0 ) {
                            if( (f & 0x10) == 0 ) {
                                // RMS resource without data: queue it for parseRecord
                                retryBuffer.write(0); retryBuffer.write(type); 
                                retryBuffer.write(i); retryBuffer.write(i);
                                retries++;
                            } else if( (f & 4) != 0 && (f & 8) == 0 ) {
                                loadResource( type, i );
                                // increment the progress bar
                                loadGauge.setValue( ++loadedCount );
                                Thread.yield();
                            }
                        } else {                           
                            // JAR resources are read ahead only when flagged preload and not yet
                            // cached. All others load on first use.
                            if( (f & 2) != 0 && (f & 4) != 0 && (f & 8) == 0 ) {
                                loadResource( type, i );
                            }
                            // increment the progress bar
                            loadGauge.setValue( ++loadedCount );
                            Thread.yield();
                        }
                    }
                    if( retryBuffer.size() > 0 ) {
                        nreal = parseRecord( type, retryBuffer.toByteArray() );
                    }
                    // Cleared so the next pass queues only the records still lacking data.
                    retryBuffer.reset(); 
                    if( nreal >= retries ) {
                        break;
                    }
                }
                base += count;
            }            
            loadGauge = null;
        } finally {
            // Runs even when loading fails. Every store opened by markRecords is closed, and
            // recordStores is dropped, so markRecords cannot run again on this instance.
            if( recordStores != null ) {
                int len = recordStores.length;
                for( int i = 1; i < len; ++i ) {
                    closeStore( recordStores[i] );
                }
            }            
            recordStores = null;
            buffer = null;
        }       
    }

    // Handles the queued record entries and returns how many were handled; the base version handles none.
    int parseRecord( int type, byte[] record ) throws IOException, RecordStoreException {
        return 0;
    }                

    /**
    Gets the image.
    @param res a res id; the high 16 bits select a palette
    @return the image
    */
    public Image getImage( int res ) {
        // The low 16 bits are the image id and the high bits the palette id. 0x00030005 loads
        // image 5 with palette 3.
        return loadImage( (res & 0xffff), (res >> 16) );
    }

    /**
    Loads an image and remaps its palette with the given palette
    resource.
    @param image the resource id
    @param paletteImage the palette resource id, or 0 for no remap
    */
    public Image loadImage( int image, int paletteImage ) {
        Image img = null;
        if( resourceCache[1][image] == null ) {
            loadResource( 1, image );
        }
        // Raw PNG bytes are kept for these images, so a new Image is built on every call.
        if( (resourceFlags[recordOffsets[1] + image] & 0x20) != 0 ) {
                byte[] png = (byte[])resourceCache[1][image];
                if( paletteImage != 0 ) {
                    // Works on a copy so the cached bytes keep their own palette.
                    png = new byte[ ((byte[])resourceCache[1][image]).length ];
                    byte[] palette = getBytes( 6, paletteImage );
                    System.arraycopy(((byte[])resourceCache[1][image]), 0, png, 0, png.length);
                    // 41 = 8-byte PNG signature + 25-byte IHDR chunk + PLTE length and type. This
                    // only lands on palette data when PLTE directly follows IHDR.
                    System.arraycopy(palette, 0, png, 41, palette.length);
                }
                img = Image.createImage( png, 0, png.length );
        } else {
            img = (Image)resourceCache[1][image];
        }
        return img;
    }

    public byte[] getBytes( int resourceType, int index ) {
        byte[] r = null;
        // A type beyond the table yields null instead of throwing.
        if( resourceCache.length > resourceType ) {
            if( resourceCache[resourceType][index] == null ) {
                loadResource( resourceType, index );
            }
            r = (byte[])resourceCache[resourceType][index];
        }
        return r;
    }

    /**
     * Every failure is swallowed. Flag 8 is set only after success, so a failed resource stays
     * uncached and is retried on the next request.
     */
    public void loadResource( int type, int id ) {
        try {
            int index = recordOffsets[type] + id;
            int f = resourceFlags[index];
            if( (f & 8) == 0 ) {
                if( (f & 1) != 0 ) {
                    // RMS
                    loadRecord( null, type, id );
                } else if( (f & 2) != 0 ) {
                    StringBuffer sb = new StringBuffer( 8 );
                    sb.append( '/' ).append( id ).append( fileExtensions[type] );
                    int oldType = type;
                    // Type 0 sends raw-byte resources to the default branch, which stores them
                    // under the real type.
                    if( (f & 0x20) != 0 ) { 
                        type = 0;
                    }
                    switch( type ) {
                        case 1:  resourceCache[1][id] = Image.createImage( sb.toString() );
                                 break;
                        // A JAR string resource is marked loaded without being cached. Its slot
                        // stays null unless setResource fills it.
                        case 3:  break;
                        default: type = oldType;
                                 resourceCache[type][id] = readResource( sb.toString() );
                    }
                } else {  throw new IOException(); }
                resourceFlags[index] |= 8;                
                // Rebuilds the loading screen once the logo (image 1) exists.
                if( type == 1 && id == 1 ) showLoading("Initializing...");
            }
        } catch( Exception e ) {}
    }

    /** Set a directly cached resource. This allows a dynamic change of resource contents (like strings). */ 
    public void setResource( int type, int id, Object resourceData )
    {
        resourceCache[type][id] = resourceData;
        // With flag 8 set, later loads will not overwrite this value until unloadResource clears
        // it.
        resourceFlags[recordOffsets[type] + id] |= 8; // mark it as if it was loaded 'itself'
    }

    public static byte[] readResource( String resourceName ) throws IOException {
        byte[] buf = new byte[ 5*1024 ];
        InputStream is = ResourceManager.callerClass.getResourceAsStream( resourceName );      
        DataInputStream dis = new DataInputStream( is );
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int count;
        while( (count = dis.read( buf, 0, buf.length )) > 0 ) {
            baos.write( buf, 0, count );
        }
        is.close();
        return baos.toByteArray();
    }

    /** Show a basic "loading" screen with the logo and a progress gauge. */
    public void showLoading( String title) {
        Image logo = (Image)resourceCache[1][1];
        // Only a JAR logo is fetched here, so showing the screen never opens a record store.
        if( logo == null && (resourceFlags[recordOffsets[1]+1] & 2) != 0 ) 
            logo = getImage( 1 );
        // The gauge maximum is the total resource count from slot 0.
        loadGauge = new Gauge( null, false, recordOffsets[0], loadedCount );
        showForm( title, logo , loadGauge );
    }

    /** Unload a resource from the cache - only for plain ids without high 16 bits set. */ 
    public void unloadResource( int type, int id ) {
        // Ids with high bits set are getImage ids carrying a palette, not cache slots.
        if( (id >> 16) == 0 ) {
           int index = recordOffsets[type];
           resourceCache[type][id] = null;
           resourceFlags[index + id] &= ~8;
        }        
    }

        /** Opens the record store of a type and flags every record holding more than one byte. */
        void markRecords(int type) throws RecordStoreException {
            RecordStore recordStore = null;
            String recordName = recordName(type);
            if( recordStores[type] == null ) {
                // Created if absent. Resource i is record i + 1, since RMS record ids start at 1.
                recordStores[type] = RecordStore.openRecordStore( recordName, true );
            }
            recordStore = recordStores[type];
            int len = recordStore.getNumRecords();
            int index = recordOffsets[type];
            for( int i=0; i<len; i++ ) {
                if( recordStore.getRecordSize(i+1) > 1 ) {
                    resourceFlags[index + i] |= 0x10;
                }
            }
        }

        /** Loads one resource from its RMS record; on failure the record is blanked and the error rethrown. */
        void loadRecord(RecordStore recordStore, int type, int id) throws RecordStoreException, IOException, Exception {
            RecordStore rs = recordStore;
            try {
                // Always opens its own handle, ignoring the argument, and closes it in finally.
                rs = RecordStore.openRecordStore( recordName( type ), false );
                byte[] temp = rs.getRecord( id + 1 );
                int oldType = type;
                if( (resourceFlags[recordOffsets[type] + id] & 0x20) != 0 ) {
                    type = 0;
                }
                switch( type ) {
                case 3:     //skip
                            break;
                case 1:     resourceCache[type][id] = Image.createImage( temp, 0, temp.length );
                            break;
                default:    resourceCache[oldType][id] = temp;
                }
            } catch (Exception e) {
                if( rs != null ) {
                    // Blanking to one byte makes the next markRecords leave 0x10 clear for this
                    // record.
                    rs.setRecord( id + 1, emptyRecord, 0, 1 );
                }
                throw e;
            } finally {
                 if( rs != null ) {
                     closeStore( rs );
                 }
            }
        }

        String recordName( int type ) {
            return new StringBuffer().append("res").append(type).toString();
        }

        public void closeStore( RecordStore rs ) {
            if( rs != null ) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    /* ignored */
                }
            }
        }

        public void run() {
            int errMsg = 0;
            String errData = null;
            try {
                // errMsg is always 0 here, so loadAll always runs. Result codes: 0 success, 4 RMS
                // error with errData "", 2 I/O error, 6 other.
                switch( errMsg ) {
                    case 0:
                    case 5:
                             loadAll();
                             break;
                    case 4:
                             errData = "";
                             break;
                    default:
                             break;
                }
            } catch( RecordStoreException e )   {  errMsg = 4; errData = ""; }
               catch( IOException rse )     {  errMsg = 2; }
               catch( Exception e )         {  errMsg = 6; }
                midlet.onLoadResult( errMsg, errData );
        }

        //Progress Bar
    public void showForm( String message, Image image, Gauge gauge ) { 
        form = new Form( null );
         if( image != null) {
             ImageItem item = new ImageItem( null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null 
 );
            form.append( item );
        }
        form.append( message ); 
        if( gauge != null ) {   
            form.append( gauge );
         }
        // Replaces whatever screen is current.
        Display.getDisplay( midlet ).setCurrent( form ); 
    }

}
