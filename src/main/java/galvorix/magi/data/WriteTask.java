/*
 * One pending disk write: the encoded key, the referenced Image and the compress mode.
 */
package galvorix.magi.data;

final class WriteTask{
	String key;
	Image image;
	byte format;
	WriteTask(String key, Image image, byte format){
		this.key = key;
		this.image = image;
		this.format = format;
	}
}
