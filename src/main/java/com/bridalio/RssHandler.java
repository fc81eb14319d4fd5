/*
 * SAX handler for an OMA download descriptor: each <media> element becomes one Noticia, and its
 * children fill the Noticia fields of the same names. The parser that RssParserSax makes is not
 * namespace-aware, so elements are matched on their qualified name.
 */
package com.bridalio;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
	private List<Noticia> noticias = new ArrayList<Noticia>();
	private Noticia noticiaActual;
	private StringBuilder sbTexto = new StringBuilder();

	public List<Noticia> getNoticias() {
		return noticias;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		if (name.equals("media")) {
			noticiaActual = new Noticia();
		}
		sbTexto.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		sbTexto.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		if (noticiaActual == null) {
			return;
		}
		String texto = sbTexto.toString();
		if (name.equals("objectURI")) {
			noticiaActual.setObjectURI(texto);
		} else if (name.equals("size")) {
			noticiaActual.setSize(texto);
		} else if (name.equals("type")) {
			noticiaActual.setType(texto);
		} else if (name.equals("name")) {
			noticiaActual.setName(texto);
		} else if (name.equals("DDVersion")) {
			noticiaActual.setDDVersion(texto);
		} else if (name.equals("vendor")) {
			noticiaActual.setVendor(texto);
		} else if (name.equals("description")) {
			noticiaActual.setDescription(texto);
		} else if (name.equals("installNotifyURI")) {
			noticiaActual.setInstallNotifyURI(texto);
		} else if (name.equals("media")) {
			noticias.add(noticiaActual);
			noticiaActual = null;
		}
	}
}
