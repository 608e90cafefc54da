package com.jaltatia.ses.core;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.encoding.Base64;
import org.apache.log4j.Logger;

/**
 * Contains utility methods for use by the Subscriber Data Services
 * application.
 */
public class SESUtils {

    private static Logger sLogger = Logger.getLogger(SESUtils.class);

    private static int m_nIter = 32;

    private static long sdsLogWaitTime = 300000;

    private static Map sdsLogTimeMap = Collections.synchronizedMap(new HashMap());


    /**
     * Logs a throwable to this object's logger with warning level The
     * throwable is also logged, with a debug level message
     *
     * @param msg A String containing the error message
     * @param t A Throwable object containing the exception to log
     * @param error A String containing the error message
     */
    public static void logDbError(String msg, Throwable t, String error) {

        // If true, the full alarm is logged instead of the short error line
        boolean logAlarm = true;
        // Milliseconds between each alarm message when a problem is repetitive.
        long logWaitTime = sdsLogWaitTime;
        // Current timestamp in ms
        long curTime = 0;

        // Throttle excessive db error messages
        Long lastLogTime = (Long)sdsLogTimeMap.get(new String(error));
        if (null != lastLogTime) {
            curTime = System.currentTimeMillis();
            if (curTime < (lastLogTime.longValue() + logWaitTime)) {
                // Log only a short error line
                sLogger.error("logDbError:" + error + ":" + msg);
                logAlarm = false;
            }
        }

        if (logAlarm) {
            if (t != null && t.getMessage() != null) {
                logDbError(msg, t.getMessage());
            } else {
                logDbError(msg);
            }

            sLogger.warn("Detail from above error: " + msg, t);

            if (sLogger.isDebugEnabled()) {
                sLogger.debug("logDbError: Logging alarm for "
                    + error);
            }

            // Update timestamp in ms
            try {
                curTime = System.currentTimeMillis();
                sdsLogTimeMap.put(new String(error), new Long(curTime));
            } catch (Exception e) {
                // Ignore exception
                if (sLogger.isDebugEnabled()) {
                    sLogger.debug("logDbError: ", e);
                }
            }
        }
    }


    private static void logDbError(String msg) {
        sLogger.error("avCCSSDSReplicationFailed: " + msg);
    }

    private static void logDbError(String msg, String support) {
        sLogger.error("avCCSSDSReplicationFailed: " + msg
            + "(" + support + ")");
    }

    /**
     * Gets the database credentials
     * @return a String[2] containing the db username and password
     * @exception GeneralSecurityException
     */
    public static String[] getDBCredentials() throws GeneralSecurityException {

        String mvssUser = PropertiesLoader.getProperty(SESConstants.DB_USERNAME);
        if (mvssUser==null) {
           mvssUser = SESConstants.DB_NAME_REPLICA;
        }
        String[] resp = {mvssUser, SESConstants.DB_NAME_REPLICA};

        return resp;
    }

    /**
     * Decrypt a password with the given seed as key
     * @param aEncryptedPassword a String containing the password that is encrypted
     * @param aSeed a String containing the key
     * @return the decrypted value of aEncryptedPassword, or null if aSeed is null or empty.
     * @exception GeneralSecurityException
     */
    public static String decrypt(String aEncryptedPassword, String aSeed)
                throws GeneralSecurityException {

        if ( aSeed == null || aSeed.length() ==0)
          return null;

        // convert string to ByteBuffer
        ByteBuffer key = ByteBuffer.wrap( aSeed.getBytes());

        return decrypt(aEncryptedPassword, key);
    }

    /**
     * Decrypts a password.
     * @param aEncryptedPassword a String containing the password that is encrypted
     * @return the decrypted value of aEncryptedPassword.
     * @exception GeneralSecurityException
     */
    public static String decrypt(String aEncryptedPassword)
            throws GeneralSecurityException {

        ByteBuffer key = getKeyValue();

        return decrypt(aEncryptedPassword, key);
    }


    // private method is called by the 2 methods above
    private static String decrypt(String aEncryptedPassword, ByteBuffer aKey)
            throws GeneralSecurityException {

        String methodName = "decrypt: ";
        boolean isDebug = sLogger.isDebugEnabled();

        if (isDebug) {
            sLogger.debug(methodName + "enter to decrypt "
                    + aEncryptedPassword);
        }

        if (aEncryptedPassword == null)
            return null;

        String result = null;

        try {
            // Convert from base 64 encoded form
            byte[] b64decode = Base64.decode(aEncryptedPassword);

            // pad the buffer with zeros to make the buffer a multiple of 4 bytes
            int pad = 4 - (b64decode.length % 4); // need to be multiple of 4
            if(pad == 4)  pad = 0;

            ByteBuffer enc_data = ByteBuffer.allocate( b64decode.length + pad);
            enc_data.put(b64decode);
            for (int fill=pad; fill > 0; fill--)
                enc_data.put((byte)0);


            // Size of the data buffer array, OK
            int encDataArraySize = enc_data.capacity()/4 +
                  ((enc_data.capacity()%4)==0?0:1);
            if (isDebug) {
                sLogger.debug(methodName + "encDataArraySize="
                        + encDataArraySize);
            }

            // Encrypted data always holds at least one pair of ints (8 bytes)
            if ( encDataArraySize < 2 ) {
                throw new GeneralSecurityException();
            }
            int EncDataArray[] = new int[encDataArraySize];

            for (int i=0;i<encDataArraySize;i++) {
                EncDataArray[i] = enc_data.getInt(i*4);
                if (isDebug) {
                    sLogger.debug(methodName + "EncDataArray[" + i + "]="
                            + EncDataArray[i]);
                }
            }

            // key is 16 bytes long
            ByteBuffer keyR = resize(aKey, 16, true);


            int keyRSize = keyR.capacity();
            if (isDebug) {
                sLogger.debug(methodName + "keyRSize=" + keyRSize);
            }

            int keyArraySize = keyRSize/4;

            int keyArray[] = new int[keyArraySize];
            if (isDebug) {
                sLogger.debug(methodName + "keyArraySize=" + keyArraySize);
            }

            for (int i=0;i<keyArraySize;i++) {
                keyArray[i] = keyR.getInt(i*4);

                if (isDebug) {
                    sLogger.debug(methodName + "keyArray[" + i + "]="
                            + keyArray[i]);
                }
            }

            ByteBuffer data = ByteBuffer.allocate(enc_data.capacity());

            int w[] = {0,0};
            int j=0;
            int len = 0;
            int k[]={0,0,0,0};
            int pos = 0;

            for(int i=0; i<encDataArraySize; i=i+2) {

               // take the next four key words
               if (j+4<=keyArraySize) {
                   k[0] = keyArray[j];
                   k[1] = keyArray[j+1];
                   k[2] = keyArray[j+2];
                   k[3] = keyArray[j+3];
               }else {      // round robin
                   k[0] = keyArray[j%keyArraySize];
                   k[1] = keyArray[(j+1)%keyArraySize];
                   k[2] = keyArray[(j+2)%keyArraySize];
                   k[3] = keyArray[(j+3)%keyArraySize];
               }

               j = (j + 4) % keyArraySize;

               decipher(EncDataArray[i], EncDataArray[i+1], w, k);


               if (0 == i) {   // first pair
                  len = w[0];
                  ByteBuffer  w1 = ByteBuffer.allocate(4);
                  if (4 <= len) {
                     w1.putInt(w[1]);
                     for(int ctr=0; ctr<4; ctr++) {
                         data.put(w1.get(ctr));
                     }
                  }else {
                     w1.putInt(w[1]);
                     for (int ix=0; ix < (len%4); ix++) {
                         data.put(w1.get(ix));
                     }
                  }
               }else {  // following pairs
                 pos = (i-1) * 4;
                 if ((pos+4) <=len) { // all of w0 needed
                     ByteBuffer  w0 = ByteBuffer.allocate(4);
                     w0.putInt(w[0]);
                     for(int ctr=0; ctr<4; ctr++) {
                         data.put(w0.get(ctr));
                     }
                     ByteBuffer  w1 = ByteBuffer.allocate(4);
                     if ((pos+8) <=len) { // both w0 and w1
                         w1.putInt(w[1]);
                         for (int ix=0; ix<4; ix++) {
                             data.put(w1.get(ix));
                         }
                     }else {
                       if ((pos+4<len)) {  // partial w1
                          w1.putInt(w[1]);
                          for (int ix=0; ix < (len%4); ix++) {
                              data.put(w1.get(ix));
                          }
                       }
                     }
                 }else {  // just w0
                     ByteBuffer  w0 = ByteBuffer.allocate(4);
                     w0.putInt(w[0]);
                     for(int ctr=0; ctr<(len%4); ctr++) {
                         data.put(w0.get(ctr));
                     }
                 }
               }

            }

            result = new String(data.array(), 0, data.position());

        } catch (Exception e) {
           sLogger.warn(methodName + e.getMessage(), e);
           GeneralSecurityException gse = new GeneralSecurityException();
           throw gse;

        } 

        return result;
    }

    /**
     * encrypt a password
     * @param cpwd String containing a password
     * @return the encrypted value of cpwd.
     * @exception GeneralSecurityException
     */
    public static String encrypt(String cpwd)
            throws GeneralSecurityException {

        String methodName = "encrypt: ";
        boolean isDebug = sLogger.isDebugEnabled();

        if (isDebug) {
            sLogger.debug(methodName + "enter to encrypt");
        }

        String result = null;

        try {

            //convert from ascii passrd to ByteBuffer using default encoding,
            //sized and counted in bytes
            byte[] cpwdBytes = cpwd.getBytes();
            ByteBuffer temp = ByteBuffer.allocate(cpwdBytes.length);
            ByteBuffer cpwdR = resize(temp.put(cpwdBytes), 4, false);

            int cpwdRSize = cpwdR.capacity();
            int cpwdArraySize = cpwdRSize/4 +
                    ((cpwdRSize%4) == 0? 0: 1) + 1;
            int tempSize = cpwdArraySize; 
            if ((cpwdArraySize%2) !=0)  //Password array needs to be in multiple of 2
                cpwdArraySize = cpwdArraySize+1;           

            int cpwdArray[] = new int[cpwdArraySize];
            cpwdArray[0] = cpwdBytes.length;
            cpwdArray[cpwdArraySize-1] = 0;

            for(int xx=1; xx < tempSize; xx++) {
                cpwdArray[xx] = cpwdR.getInt((xx-1)*4);

                if (isDebug) {
                    sLogger.debug(methodName + "cpwdArray[" +xx +"]="+
                            cpwdArray[xx]);
                }
            }

            ByteBuffer key = getKeyValue();

            ByteBuffer keyR = resize(key, 16, true);
            int keyRSize = keyR.capacity();
            if (isDebug) {
                sLogger.debug(methodName + "keyRSize=" + keyRSize);
            }

            int keyArraySize = keyRSize/4;
            int keyArray[] = new int[keyArraySize];

            if (isDebug) {
                sLogger.debug(methodName + "keyArraySize=" + keyArraySize);
            }

            for (int i=0;i<keyArraySize;i++) {
                keyArray[i] = keyR.getInt(i*4);

                if (isDebug) {
                    sLogger.debug(methodName + "keyArray["+i+"]="+keyArray[i]);
                }
            }

            ByteBuffer encData = ByteBuffer.allocate(cpwdArraySize * 4);
            int w[] = {0,0};
            int j=0;
            int k[]={0,0,0,0};
            for(int i=0; i<cpwdArraySize; i++) {
               if (j+4<=keyArraySize) {
                   k[0] = keyArray[j];
                   k[1] = keyArray[j+1];
                   k[2] = keyArray[j+2];
                   k[3] = keyArray[j+3];
               }else {  //round robin
                   k[0] = keyArray[j%keyArraySize];
                   k[1] = keyArray[(j+1)%keyArraySize];
                   k[2] = keyArray[(j+2)%keyArraySize];
                   k[3] = keyArray[(j+3)%keyArraySize];
               }

              j = (j + 4) % keyArraySize;

              // consumes two array entries per iteration
              int y = cpwdArray[i];
              int z = cpwdArray[++i];
              encipher(y, z, w, k);

              ByteBuffer w0 = ByteBuffer.allocate(4);
              ByteBuffer w1 = ByteBuffer.allocate(4);
              w0.putInt(w[0]);
              w1.putInt(w[1]);
              int ctr;
              for (ctr=0; ctr<4; ctr++) {
                  encData.put(w0.get(ctr));
              }
              for (ctr=0; ctr<4; ctr++) {
                  encData.put(w1.get(ctr));
              }
            }

            byte[] epwd = new byte[encData.position()];
            for (int zz=0; zz<encData.position(); zz++){
                epwd[zz] = encData.get(zz);                
            }

            // Convert to base64 encoded string
            result = Base64.encode(epwd);

        } catch (Exception e) {
            sLogger.warn(methodName + e.getMessage(), e);
            GeneralSecurityException gse = new GeneralSecurityException();
            throw gse;
        } 
        return result;
    }

    
    /**
     * Private method returns an encryption key
     * @return ByteBuffer which contains the encryption key
     */
    private static ByteBuffer getKeyValue() {
        
        int klen=16;  //Keys must be 16 bytes long.
        ByteBuffer key = ByteBuffer.allocate(klen);
        key.put((byte)'K');
        key.put((byte)'E');
        key.put((byte)'Y');
        key.put((byte)'_');
        key.put((byte)'P');
        key.put((byte)'L');
        key.put((byte)'A');
        key.put((byte)'C');
        key.put((byte)'E');
        key.put((byte)'H');
        key.put((byte)'O');
        key.put((byte)'L');
        key.put((byte)'D');
        key.put((byte)'E');
        key.put((byte)'R');
        key.put((byte)'_');
 
        return key;
    }

    /**
     * Private method to resize the ByteBuffer to a multiple of size
     * @param data ByteBuffer which contains data to resize
     * @param size by which to resize the ByteBuffer
     * @param nonull if true, padded by repeating the data from the beginning.
     *        If false padded with 0s at the end
     * @return ByteBuffer which contains the resized data.
     */
    private static ByteBuffer resize(ByteBuffer data, int size,
            boolean nonull ) {

          int n = data.capacity();
          int nmod = n%size;
          int newSize;

          if ( nmod > 0 ) {
              newSize = (n-nmod) + size;
          }else {
              newSize = n;
          }

          ByteBuffer out = ByteBuffer.allocate(newSize);
          for(int j=0; j<n; j++){
              out.put(j, data.get(j));
          }

          if (nmod>0) {
              for (int i=n; i< (n-nmod+size); i++) {
                  if(nonull) {
                      out.put(i, data.get(i%n));
                  }else {
                      out.put(i, (byte)0);
                  }
              }
          }

          return out;
    }


   /*
    * decipher algorithm. The input is one cipher data.
    */
   private static void decipher(int y, int z, int w[], int k[])  {

       String methodName = "decipher: ";
       boolean isDebug = sLogger.isDebugEnabled();

       if (isDebug) {
           sLogger.debug(methodName + y + " " + z + " " + w[0] + " " + w[1]);
       }

       int sum = 0xc6ef3720, delta = 0x9e3779b9;
       int n;
       for(n=m_nIter;n>0;n--) {
           z -= ((y<<4)^(y>>5)) + y^sum+k[(sum>>11)&3];
           sum -= delta;
           y -= ((z<<4)^(z>>5)) + z^sum+k[sum&3];
       }

       w[0] = y;
       w[1] = z;

       if (isDebug) {
           sLogger.debug(methodName + "End decipher: " + y + " " + z
               +" " + w[0] + " " + w[1]);
       }
   }

   /*
    * encipher algorithm. The input is one cipher data.
    */
   private static void encipher(int y, int z, int w[], int k[]) {

       String methodName = "encipher: ";
       boolean isDebug = sLogger.isDebugEnabled();

       if (isDebug) {
           sLogger.debug(methodName + y + " " + z + " " + w[0] + " " + w[1]);
       }

       int n;
       int sum = 0x0, delta = 0x9e3779b9;
       for(n=m_nIter;n>0;n--) {
          y += ((z<<4)^(z>>5)) + z^sum+k[sum&3];
          sum += delta;
          z += ((y<<4)^(y>>5)) + y^sum+k[(sum>>11)&3];
       }

       w[0] = y;
       w[1] = z;

       if (isDebug) {
           sLogger.debug(methodName + "End encipher: " + y + " " + z
                   + " " + w[0] + " " + w[1]);
       }
   }
}
