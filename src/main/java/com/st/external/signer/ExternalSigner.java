package com.st.external.signer;

import com.google.gson.JsonObject;
import com.st.external.signer.util.Pair;

import java.util.List;

/**
 * INTERFAZ
 * <p>
 * Proporciona métodos para obtener los certificados de firma para utilizar, y
 * firmar un archivo con el certificado elegido
 * </p>
 */
public interface ExternalSigner {
	/**
	 * Devuelve todos los certificados que contengan en el campo Organización el
	 * filtro pasado por parámetro
	 * 
	 * @param filter
	 * @return the certificates
	 * @throws Exception
	 */
	public List<Pair<Integer, JsonObject>> getSignCertificates(String filter) throws Exception;

	/**
	 * OBSOLETO
	 * 
	 * @return the certificates
	 * @throws Exception
	 */
	public List<Pair<Integer, JsonObject>> getAuthCertificates() throws Exception;

	/**
	 * Firma un archivo dado, specificada espécificamente la ubicación del
	 * archivo de origen, la ubicación de destino, el número de certificado, el
	 * pin de la tarjeta. Este método genera el hash del digest y realiza la
	 * firma con el certificado pasado por parámetro. Crea el archivo final con
	 * la firma dentro del archivo pdf.
	 * 
	 * @param source
	 * @param destination
	 * @param certNumber
	 * @param pin
	 * @throws Exception
	 */
	public void sign(String source, String destination, int certNumber, String pin) throws Exception;

	/**
	 * Obtiene el número de serie del tarjeton
	 * 
	 * @return el número de serie del tarjeton
	 */
	public String getSerialNumber();

}
