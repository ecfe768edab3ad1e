package cl.pelnorex.imserver.backup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Métodos de utilidad
 * 
 */
public final class Utils {
	// El valor límite por defecto
	public static final Integer DEFAULT_LIMIT = 9999999;
	
	// Codificación UTF-8
	public static final Charset UTF8 = Charset.forName("utf-8");
	
	// Codificación CP1252 para bytes codificados
	private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");
	
	// Formato yyyy-MM-dd HH:mm:ss
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Retorna la fecha y hora actual formateada (yyyy-MM-dd HH:mm:ss)
	 * @return fecha y hora actual formateada (yyyy-MM-dd HH:mm:ss)
	 */
	public static synchronized String currentTimestamp() {
		// SimpleDateFormat uses the JVM default time zone, so the stamp is local time. It is not
		// thread-safe, so calls from several request threads are serialized.
		return DATE_FORMAT.format(new Date());
	}
	
	/**
	 * Copia el archivo origen al destino
	 * @param source
	 * @param target
	 * @throws IOException
	 */
	public static void copyFile(File source, File target) throws IOException {
		// The target is created or truncated. Streams close in reverse order, output before input.
		try (FileInputStream in = new FileInputStream(source)) {
			try (FileOutputStream out = new FileOutputStream(target)) {
				byte[] data = new byte[2048];
				int n;

				while ((n = in.read(data)) != -1) {
					out.write(data, 0, n);
				}
			}
		}		
	}

	/**
	 * A new builder is made on each call, and any failure, checked or not, surfaces as
	 * AppException.
	 */
	private static DocumentBuilder createDocumentBuilder() {
		DocumentBuilderFactory builderFactory;
		DocumentBuilder builder;

		try {
			builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);
			builderFactory.setIgnoringComments(true);
			builderFactory.setCoalescing(true);
			// Evita resolver entidades externas
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A DOCTYPE that points to an external DTD is not loaded.
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = builderFactory.newDocumentBuilder();
			builder.setErrorHandler(new ThrowingErrorHandler());

			return builder;
		} catch (Throwable ex) {
			throw new AppException("No se pudo crear documento XML", ex);
		}
	}

	/**
	 * The output declares the given charset in its header and is indented. The XML declaration is
	 * always written.
	 */
	private static Transformer createTransformer(Charset charset) {
		Transformer transformer;

		try {
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setErrorListener(new ThrowingErrorListener());
			transformer.setOutputProperty(OutputKeys.ENCODING, charset.name());
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

			return transformer;
		} catch (Throwable ex) {
			throw new AppException("No se pudo crear transformador de XML", ex);
		}
	}
	
	/**
	 * Crea un nuevo documento XML
	 * @return documento XML
	 */
	public static Document newDocument() {		
		return createDocumentBuilder().newDocument();
	}

	/**
	 * Parsea un archivo XML y retorna su contenido como un documento XML
	 * @param file el archivo XML a parsear
	 * @return un documento XML
	 */
	public static Document parseXml(File file) {
		// The stream is closed before the exception propagates. A missing file, an I/O error or
		// malformed XML all become AppException naming the file.
		try (FileInputStream in = new FileInputStream(file)) {
			return createDocumentBuilder().parse(in);
		} catch (Throwable ex) {
			throw new AppException("No se pudo leer archivo XML " + file, ex);
		}

	}

	/**
	 * Agrega un nodo con un valor texto al documento
	 * @param parentElement nodo padre en el que se agregara el nuevo hijo
	 * @param name nombre del nuevo
	 * @param value valor del nuevo nodo
	 */
	public static void appendTextElement(Node parentElement, String name, String value) {
		Element elem;
		Document doc;

		// Null or empty values add no element, so readers must treat a missing child as empty.
		if (value == null || value.isEmpty()) {
			return;
		}

		// parentElement must be a node inside a document. A Document has a null owner document and
		// would fail here.
		doc = parentElement.getOwnerDocument();
		elem =doc.createElement(name);
		elem.appendChild(doc.createTextNode(value));
		parentElement.appendChild(elem);
	}

	/**
	 * Escribe un documento XML a un archivo
	 * @param doc el documento XML
	 * @param charset CharSet en el que se escribira el XML
	 * @param file archivo XML en el que se escribe el documento XML
	 */
	public static void writeXml(Node doc, Charset charset, File file) {		
		File tempFile;
		Transformer transformer;

		try {
			// The temp file is created in the target's directory, so the final rename stays within
			// one file system.
			tempFile = File.createTempFile("ims", ".tmp", file.getAbsoluteFile().getParentFile());
			
			try {
				try (FileOutputStream out = new FileOutputStream(tempFile)) {
					transformer = createTransformer(charset);
					transformer.transform(new DOMSource(doc), new StreamResult(out));
				}
				
				// An existing target is removed first, because File.renameTo may fail when the
				// destination exists on some platforms.
				if (file.isFile() && !file.delete()) {
					throw new IOException("No se pudo borrar el archivo " + file);
				}
				
				if (!tempFile.renameTo(file)) {
					throw new IOException("No se pudo renombrar " + tempFile + " a " + file);
				}
			} finally {
				// After a successful rename the temp file no longer exists and this delete does
				// nothing. Otherwise it discards the partial output.
				tempFile.delete();
			}
		} catch (Throwable ex) {
			// Any failure, including one from createTransformer, is rethrown as AppException
			// naming the target file.
			throw new AppException("No se pudo grabar archivo XML " + file, ex);
		}
	}

	/**
	 * Codifica el array de bytes dado a una cadena de texto
	 * @param bytes array de byte
	 * @return String bytes codificados
	 */
	public static String encodeBytes(byte[] bytes) {
		// Packs groups of up to 7 bytes behind one header byte. Every written byte has bit 0x20
		// forced on. The header records which bytes originally had 0x20 set, using bits 0x80,
		// 0x40, 0x10, 0x08, 0x04, 0x02 and 0x01 in order. Bit 0x20 is skipped because the header
		// also carries it. A trailing '*' marks the end, so an empty array encodes as "*".
		byte b_i;
		int b_count;
		ByteArrayOutputStream bao;
		byte[] encoded;
		final int n_bytes;

		if (bytes == null) {
			throw new NullPointerException("bytes is null");
		}

		n_bytes = bytes.length;
		// This is a capacity estimate: 7 input bytes give 8 output bytes plus '*'. For 7 bytes,
		// (56+6)/7+1 = 9.
		b_count = ((n_bytes << 3) + 6) / 7 + 1;
		bao = new ByteArrayOutputStream(b_count);

		for (int i = 0; i < n_bytes; i++) {
			int bits7 = 0x00;

			if (((b_i = bytes[i]) & 0x20) != 0) {
				bits7 |= 0x80;
			}

			// Each early break writes the header and only the bytes read so far, so a short final
			// group stays short.
			if (++i >= n_bytes) {
				bao.write(bits7 | 0x20);
				bao.write(b_i | 0x20);
				break;
			}

			if (((b_i = bytes[i]) & 0x20) != 0) {
				bits7 |= 0x40;
			}

			if (++i >= n_bytes) {
				bao.write(bits7 | 0x20);
				bao.write(bytes[i - 2] | 0x20);
				bao.write(b_i | 0x20);
				break;
			}

			if (((b_i = bytes[i]) & 0x20) != 0) {
				bits7 |= 0x10;
			}

			if (++i >= n_bytes) {
				bao.write(bits7 | 0x20);
				bao.write(bytes[i - 3] | 0x20);
				bao.write(bytes[i - 2] | 0x20);
				bao.write(b_i | 0x20);
				break;
			}

			if (((b_i = bytes[i]) & 0x20) != 0) {
				bits7 |= 0x08;
			}

			if (++i >= n_bytes) {
				bao.write(bits7 | 0x20);
				bao.write(bytes[i - 4] | 0x20);
				bao.write(bytes[i - 3] | 0x20);
				bao.write(bytes[i - 2] | 0x20);
				bao.write(b_i | 0x20);
				break;
			}

			if (((b_i = bytes[i]) & 0x20) != 0) {
				bits7 |= 0x04;
			}

			if (++i >= n_bytes) {
				bao.write(bits7 | 0x20);
				bao.write(bytes[i - 5] | 0x20);
				bao.write(bytes[i - 4] | 0x20);
				bao.write(bytes[i - 3] | 0x20);
				bao.write(bytes[i - 2] | 0x20);
				bao.write(b_i | 0x20);
				break;
			}

			if (((b_i = bytes[i]) & 0x20) != 0) {
				bits7 |= 0x02;
			}

			if (++i < n_bytes) {
				if (((b_i = bytes[i]) & 0x20) != 0) {
					bits7 |= 0x01;
				}

				bao.write(bits7 | 0x20);
				bao.write(bytes[i - 6] | 0x20);
				bao.write(bytes[i - 5] | 0x20);
				bao.write(bytes[i - 4] | 0x20);
				bao.write(bytes[i - 3] | 0x20);
				bao.write(bytes[i - 2] | 0x20);
				bao.write(bytes[i - 1] | 0x20);
				bao.write(b_i | 0x20);
			} else {
				bao.write(bits7 | 0x20);
				bao.write(bytes[i - 6] | 0x20);
				bao.write(bytes[i - 5] | 0x20);
				bao.write(bytes[i - 4] | 0x20);
				bao.write(bytes[i - 3] | 0x20);
				bao.write(bytes[i - 2] | 0x20);
				bao.write(bytes[i - 1] | 0x20);
				break;
			}
		}

		bao.write('*');
		encoded = bao.toByteArray();

		// decodeBytes turns the text back into bytes with this same charset, so the two must stay
		// in step.
		return new String(encoded, WINDOWS_1252);
	}

	/**
	 * Decodifica el String en un array de bytes
	 * @param text
	 * @return array de bytes
	 */
	public static byte[] decodeBytes(String text) {
		// Reverses encodeBytes. Each header byte is followed by up to 7 data bytes, and each data
		// byte has its 0x20 bit cleared unless the matching header bit is set.
		byte[] bytes;
		ByteArrayOutputStream bao;
		int b_count, n_bytes;
		byte b_i, bits7;

		if (text == null || text.isEmpty()) {
			throw new NullPointerException("Text is null or empty");
		}

		if (text.charAt(text.length() - 1) != '*') {
			throw new IllegalArgumentException("Missing end-of-string mark");
		}

		// Text that is only "*" yields an empty array.
		bytes = (text.substring(0, text.length() - 1)).getBytes(WINDOWS_1252);
		n_bytes = bytes.length;
		// This is only a capacity hint, and the stream grows as needed. For 8 input chars,
		// (56-6)/8 = 6, while 7 bytes come out.
		b_count = (n_bytes * 7 - 6) / 8;
		bao = new ByteArrayOutputStream(b_count);

		for (int i = 0; i < n_bytes; i++) {
			bits7 = bytes[i];

			// A header with no data byte after it is rejected. Otherwise a group may end after any
			// data byte.
			if (++i >= n_bytes) {
				throw new IllegalArgumentException("Missing input bytes");
			}

			b_i = bytes[i];
			bao.write((bits7 & 0x80) == 0 ? (b_i & ~0x20) : b_i);

			if (++i >= n_bytes) {
				break;
			}

			b_i = bytes[i];
			bao.write((bits7 & 0x40) == 0 ? (b_i & ~0x20) : b_i);

			if (++i >= n_bytes) {
				break;
			}

			b_i = bytes[i];
			bao.write((bits7 & 0x10) == 0 ? (b_i & ~0x20) : b_i);

			if (++i >= n_bytes) {
				break;
			}

			b_i = bytes[i];
			bao.write((bits7 & 0x08) == 0 ? (b_i & ~0x20) : b_i);

			if (++i >= n_bytes) {
				break;
			}

			b_i = bytes[i];
			bao.write((bits7 & 0x04) == 0 ? (b_i & ~0x20) : b_i);

			if (++i >= n_bytes) {
				break;
			}

			b_i = bytes[i];
			bao.write((bits7 & 0x02) == 0 ? (b_i & ~0x20) : b_i);

			if (++i >= n_bytes) {
				break;
			}

			b_i = bytes[i];
			bao.write((bits7 & 0x01) == 0 ? (b_i & ~0x20) : b_i);
		}

		return bao.toByteArray();
	}

	/**
	 * Convierte una cadena con Wildcards (mecanismo DOS) a un patrón REGEX
	 * @param str una cadena con Wildcards. El asterisco (*) significa "cualquier cantidad. Indica la presencia de un conjunto de caracteres de cualquier longitud, incluso de longitud cero". El signo de interrogación (?) significa "cualquiera". Indica la presencia de un carácter en ese lugar, pero puede ser cualquier carácter".
	 * @return patrón REGEX
	 */
	public static Pattern wildcardToPattern(String str) {
		StringBuilder sb;
		
		if (str == null) {
			return null;
		}

		str = str.trim();

		if (str.isEmpty()) {
			return null;
		}

		sb = new StringBuilder(str.length());

		for (int i = 0; i < str.length(); i++) {
			switch (str.charAt(i)) {
				case '?':
					sb.append('.');
					break;
				case '*':
					sb.append(".*");
					break;
				// Other characters stand for themselves: a backslash quotes any that is not a
				// letter or digit, regex metacharacters such as '.', '[' or '+' included.
				default:
					if (!Character.isLetterOrDigit(str.charAt(i))) {
						sb.append('\\');
					}
					sb.append(str.charAt(i));
					break;
			}
		}

		// The trailing ".*" lets matches() accept any suffix, so "ab?" compiles to "ab..*" and
		// matches both "abc" and "abcdef".
		sb.append(".*");
		
		// Matching ignores case for all letters, "ñ" matching "Ñ" too.
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/**
	 * Convierte la primer letra de cada palabra de la frase dada a mayúscula y las otras a minúsculas
	 * @param phrase frase a transformar
	 * @return frase transformada
	 */
	public static String toTitleCase(String phrase) {
		char c;
		StringBuilder buffer;
		final int len;
		boolean first;
		
		if (phrase == null) {
			return null;
		}

		phrase = phrase.trim();
		
		if ((len = phrase.length()) == 0) {
			return phrase;
		}

		first = true;
		buffer = new StringBuilder(len);
		
		for (int i = 0; i < len; i++) {
			// Any char up to ' ' (tab, newline, control chars) becomes a space and starts a new
			// word. Runs are not collapsed, so "hELLO\t\tworld" becomes "Hello  World".
			if ((c = phrase.charAt(i)) <= ' ') {
				buffer.append(' ');
				first = true;
			} else {
				buffer.append(first ? Character.toUpperCase(c) : Character.toLowerCase(c));
				first = false;
			}
		}

		return buffer.toString();
	}
}
