import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class IoVectorUtil
{
	/* Input data reading functions (little-endian) */
	public static int readUnsignedByte(InputStream is) throws IOException
	{
		int res=is.read();
		if (res==-1) throw new IOException("read1 error");
		res&=0xff;
		return res;
	}
	public static int readByte(InputStream is) throws IOException
	{
		int res=is.read();
		if (res==-1) throw new IOException("read1 error");
		// Maps 128..255 to -128..-1, e.g. 0xFE gives -2.
		res=(res<128)?(res):(res-256);
		return res;
	}
	public static int readUnsignedShort(InputStream is) throws IOException
	{
		int res1,res2;
		res1=is.read();
		res2=is.read();
		if (res2==-1) throw new IOException("read2 error");
		res1=(res1&0xff)|((res2&0xff)<<8);
		return res1;
	}

	public static int readShort(InputStream is) throws IOException
	{
		int res1,res2;
		res1=is.read();
		res2=is.read();
		if (res2==-1) throw new IOException("read2 error");
		res2=(res2<128)?(res2):(res2-256);
		res1=res1|res2<<8;
		return res1;
	}
	public static int readInt(InputStream is) throws UnsupportedEncodingException, IOException
	{
		int res1,res2,res3,res4;
		res1=is.read();
		res2=is.read();
		res3=is.read();
		res4=is.read();
		if (res4==-1) throw new IOException("read4 error");
		// Bytes 01 02 03 04 give 0x04030201.
		res1=(res1&0xff)|((res2&0xff)<<8)|((res3&0xff)<<16)|((res4&0xff)<<24);
		return res1;
	}
	public static float readFloat(InputStream is) throws UnsupportedEncodingException, IOException
	{
		int res1,res2,res3,res4;
		res1=is.read();
		res2=is.read();
		res3=is.read();
		res4=is.read();
		if (res4==-1) throw new IOException("readFloat error");
		res1=(res1&0xff)|((res2&0xff)<<8)|((res3&0xff)<<16)|((res4&0xff)<<24);
		return Float.intBitsToFloat(res1);
	}

	/**
	 * The length is one unsigned byte, so at most 255 UTF-8 bytes; an empty string has length 0.
	 */
	public static String readByteString(InputStream is) throws UnsupportedEncodingException, IOException
	{
		int len=is.read();
		len&=0xff;
		byte[] strBytes=new byte[len];
		// Loops because read may return fewer bytes than asked.
		for (int i=0;i<len;)
		{
			int res=is.read(strBytes,i,len-i);
			if (res==-1) throw new IOException("readString1 error");
			i+=res;
		}
		return new String(strBytes,"UTF-8");
	}

	/**
	 * The length is two bytes, low byte first, so at most 65535 UTF-8 bytes.
	 */
	public static String readShortString(InputStream is) throws UnsupportedEncodingException, IOException
	{
		int len1,len2;
		len1=is.read();
		len2=is.read();
		len1=(len1&0xff)|((len2&0xff)<<8);
		byte[] strBytes=new byte[len1];
		for (int i=0;i<len1;)
		{
			int res=is.read(strBytes,i,len1-i);
			if (res==-1) throw new IOException("readString2 error");
			i+=res;
		}
		return new String(strBytes,"UTF-8");
	}
	
	/* Output data preparation functions */
	public static void writeByte(OutputStream os, int data) throws IOException
	{
		os.write(data&0xFF);
	}
	public static void writeShort(OutputStream os, int data) throws IOException
	{
		os.write(data&0xFF);
		os.write((data>>8)&0xFF);
	}
	public static void writeInt(OutputStream os, int data) throws IOException
	{
		os.write(data&0xFF);
		os.write((data>>8)&0xFF);
		os.write((data>>16)&0xFF);
		os.write((data>>24)&0xFF);
	}
	public static void writeFloat(OutputStream os, float data) throws IOException
	{
		int intBits=Float.floatToIntBits(data);
		os.write(intBits&0xFF);
		os.write((intBits>>8)&0xFF);
		os.write((intBits>>16)&0xFF);
		os.write((intBits>>24)&0xFF);
	}
	/**
	 * The length prefix is one byte, matching readByteString, so a longer string is cut to its
	 * first 255 bytes, ending before a character that would not fit whole.
	 */
	public static void writeString(OutputStream os, String data) throws UnsupportedEncodingException, IOException
	{
		byte[] strBytes;
		strBytes=data.getBytes("UTF-8");
		int len=strBytes.length;
		if (len>255)
		{
			// Continuation bytes are 10xxxxxx; the cut goes back to the start of the character.
			for (len=255;(strBytes[len]&0xC0)==0x80;len--);
		}
		os.write(len);
		os.write(strBytes,0,len);
	}

	/* Math functions */

	public static void add(float[] v, float[] u, float[] w)
	{
		v[0] = u[0]+w[0];
		v[1] = u[1]+w[1];
		v[2] = u[2]+w[2];
	}

	public static void subtract(float[] v, float[] u, float[] w)
	{
		v[0] = u[0]-w[0];
		v[1] = u[1]-w[1];
		v[2] = u[2]-w[2];
	}

	/**
	 * dot (in-place safe)
	 * 
	 * @param u the vector to be dotted with v
	 * @param v the vector to be dotted with u
	 */
	public static float dot(float[] u, float[] v)
	{
		return v[0]*u[0] + v[1]*u[1] + v[2]*u[2];
	}

	/**
	 * Set vector v to have the same values as u
	 */
	public static void copyVector(float[] v, float[] u)
	{
		for (int i=0; i<v.length; i++)
			v[i] = u[i];
	}

	/**
	 * Store the negation of vector u in vector v (in place safe)
	 * 
	 * v receives the negation of vector u
	 * u vector to be negated
	 */
	public static void negate(float[] v, float[] u)
	{
		v[0] = -u[0];
		v[1] = -u[1];
		v[2] = -u[2];
	}

	/**
	 * Not in-place safe: if v is u or w, later components read already overwritten values.
	 */
	public static void cross(float[] v, float[] u, float[] w)
	{
		v[0] = u[1]*w[2] - u[2]*w[1];
		v[1] = u[2]*w[0] - u[0]*w[2];
		v[2] = u[0]*w[1] - u[1]*w[0];
	}

	public static void scaleInPlace(float[] u, float scale)
	{
		u[0] *= scale;
		u[1] *= scale;
		u[2] *= scale;
	}
	
	public static void scale(float[] v, float[] u, float scale)
	{
		v[0] = u[0]*scale;
		v[1] = u[1]*scale;
		v[2] = u[2]*scale;
	}

	/**
	 * Get norm of vector
	 * 
	 * @param u
	 * @return norm
	 */
	public static float length(float[] u)
	{
		return (float)Math.sqrt(u[0]*u[0]+u[1]*u[1]+u[2]*u[2]);
	}

	/**
	 * A zero vector divides by zero and yields NaN components.
	 */
	public static void normalize(float[] u)
	{
		float norm = (float)Math.sqrt(u[0]*u[0]+u[1]*u[1]+u[2]*u[2]);
		u[0]/=norm;
		u[1]/=norm;
		u[2]/=norm;
	}
	
}
