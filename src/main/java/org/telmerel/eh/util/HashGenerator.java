package org.telmerel.eh.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 
 * This class implements algorithm for generating Hash code of specific data
 *
 */
public class HashGenerator {
	 
	    /**
	     * Returns hash of input that was hashed with indicated algorithm as a hexadecimal string. 
	     * 
	     * @param input is the data that hash is calculated from
	     * @param algorithm algorithm that is used for hash generation
	     * 
	     * @return hash of input (byte array) hashed using indicated algorithm as hex string
	     * @throws Exception if an exception occurred
	     */
	    public static String generateHashHex(byte[] input, String algorithm) throws Exception {        
	    	byte[] hashBytes = generateHash(input, algorithm);    	
	        // Signum 1 reads the bytes as positive; toString then drops any leading zero bytes.
	        BigInteger bigInt = new BigInteger(1,hashBytes);
	        String hex = bigInt.toString(16);    	
	        
	        // Left-pads to 32 hex digits, the length of a 16-byte digest. A hash starting with
	        // byte 0x00 prints 30 digits and gets two zeros back; longer output is not cut.
	        return String.format("%32s", hex).replace(' ', '0');
	    }	    
	    
	    /**
	     * Returns hash of input that was hashed with indicated algorithm.
	     *  
	     * @param input is the data that hash is calculated from
	     * @param algorithm algorithm that is used for hash generation
	     * 
	     * @return hash of input (byte array) hashed using indicated algorithm 
	     * @throws NoSuchAlgorithmException if provided algorithm does not exists
	     */
	    public static byte[] generateHash(byte[] input, String algorithm) throws NoSuchAlgorithmException  {
	        // Unknown algorithm names throw NoSuchAlgorithmException; a new instance per call
	        // means no shared digest state.
	        MessageDigest digest = MessageDigest.getInstance(algorithm);	        
	        digest.update(input);//Update the digest using the specified array of bytes
	        
	        return digest.digest();//Completes the hash computation			
		}	
}
