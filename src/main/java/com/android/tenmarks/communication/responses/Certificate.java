/*
 * Serializable record of one earned certificate, returned as the list in
 * CertificatesResponse.data.
 */
package com.android.tenmarks.communication.responses;

import java.io.Serializable;

public class Certificate implements Serializable {

    public String funName;
    public String title;
    public String classroomName;
    public long completedAt;
    public long worksheetId;
    public String domainCode;
}
