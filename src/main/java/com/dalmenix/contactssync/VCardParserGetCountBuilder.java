/*
 * Counts vCard records by ignoring every parser event except endRecord, which adds one. getTotal
 * reads the count after a parse.
 */
package com.dalmenix.contactssync;

import a_vcard.android.syncml.pim.VBuilder;

import java.util.List;

public class VCardParserGetCountBuilder implements VBuilder {
    private long m_total;

    @Override
    public void start() {

    }

    @Override
    public void startRecord(String type) {
    }

    @Override
    public void startProperty() {

    }

    @Override
    public void propertyGroup(String group) {
    }

    @Override
    public void propertyName(String name) {
    }

    @Override
    public void propertyParamType(String paramType) {

    }

    @Override
    public void propertyParamValue(String paramValue) {

    }

    @Override
    public void propertyValues(List<String> value) {
    }

    @Override
    public void endProperty() {

    }

    @Override
    public void endRecord() {
	// The count is never reset, so reusing one instance for a second parse adds to the earlier
	// total.
	this.m_total++;
    }

    @Override
    public void end() {

    }

    public long getTotal() {
	return m_total;
    }
}
