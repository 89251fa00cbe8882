package com.st.external.signer.card.manager;

import javax.smartcardio.ResponseAPDU;

/**
 * The implementation keeps one card connection shared by all instances, so connect and disconnect
 * must bracket every sequence of transmit calls.
 */
public interface CardManager {
	
	/**
	 * Obtiene el primer lector que encuentra, establece la conexion con el
	 * tarjeton
	 * 
	 * @throws Exception
	 */
	public void connect() throws Exception;

	/**
	 * Cierra la conexion con el tarjeton
	 * 
	 * @throws Exception
	 */
	public void disconnect() throws Exception;

	/**	
	 * Obtiene el numero de serie del tarjeton
	 * 
	 * @return the serial number
	 */
	public String getSerialNumber();
	
	/**
	 * Transmite el comando APDU pasado por parametro al tarjeton ya conectado al
	 * lector
	 * 
	 * @param APDU, command string
	 * 
	 * @throws NullPointerException,
	 *             IllegalArgumentException
	 * @throws Exception
	 */
	public ResponseAPDU transmit(String APDU) throws Exception;

}
