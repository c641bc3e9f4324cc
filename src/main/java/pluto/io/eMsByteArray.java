/*
 * Mutable holder for a byte array that callers can swap with setArray; length is the size of the
 * held array, whatever part of it holds data.
 */
package pluto.io;

/**
 * 内部に byte[] を持ちます。<br>
 * read/wite メソッドはありませんが、<br>
 * byte[] を取得するメソッド(getArray)、<br>
 * byte[]を設定するメソッド(setArray)が<br>
 * あります。<br>
*/
public class eMsByteArray{
	private byte    [] INNER_ARRAY                        = null;
	
	//$Constructor
	public eMsByteArray(){
        this(32);
    }
	
	public eMsByteArray(int size){
		INNER_ARRAY = new byte[size];
	}
	
	//$Method
	public int length(){
		return(INNER_ARRAY.length);
	}
	
	public void setArray(byte[] array){
		INNER_ARRAY = array;
	}
	
	public byte[] getArray(){
		return(INNER_ARRAY);
	}
	
	public byte get(int i){
		return(INNER_ARRAY[i]);
	}
}
