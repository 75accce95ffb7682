/*
 * Holds localized message text as public static String fields that Eclipse's NLS fills from the
 * properties bundle when the class is first loaded. Other code reads a field directly, for example
 * Messages.UploadUtils_1, instead of looking up a key string, so a mistyped name fails at compile
 * time.
 */
package com.zenriza.repository.rest;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS and calling NLS.initializeMessages with Messages.class in the static block makes
 * NLS match each public static String field to the bundle key of the same name. The constructor is
 * private because the class only carries static state.
 */
public class Messages extends NLS {
    /**
     * Base name of the properties bundle: com/zenriza/repository/rest/messages.properties plus any
     * locale variants.
     */
    private static final String BUNDLE_NAME = "com.zenriza.repository.rest.messages"; //$NON-NLS-1$

    /**
     * Each field name is the key in the properties file, so renaming a field without renaming its
     * key leaves the field without its text. The numbered suffixes must stay exactly as they
     * appear in the bundle.
     */
    public static String AuthenticationFilter_3;

    public static String AuthenticationFilter_4;

    public static String InfoResource_0;

    public static String InfoResource_4;

    public static String InfoResource_6;

    public static String RepositoryRestResource_0;

    public static String RepositoryRestResource_1;

    public static String RepositoryRestResource_100;

    public static String RepositoryRestResource_103;

    public static String RepositoryRestResource_106;

    public static String RepositoryRestResource_109;

    public static String RepositoryRestResource_112;

    public static String RepositoryRestResource_115;

    public static String RepositoryRestResource_118;

    public static String RepositoryRestResource_12;

    public static String RepositoryRestResource_121;

    public static String RepositoryRestResource_124;

    public static String RepositoryRestResource_127;

    public static String RepositoryRestResource_130;

    public static String RepositoryRestResource_15;

    public static String RepositoryRestResource_18;

    public static String RepositoryRestResource_21;

    public static String RepositoryRestResource_38;

    public static String RepositoryRestResource_4;

    public static String RepositoryRestResource_41;

    public static String RepositoryRestResource_58;

    public static String RepositoryRestResource_63;

    public static String RepositoryRestResource_65;

    public static String RepositoryRestResource_68;

    public static String RepositoryRestResource_71;

    public static String RepositoryRestResource_74;

    public static String RepositoryRestResource_77;

    public static String RepositoryRestResource_80;

    public static String RepositoryRestResource_83;

    public static String RepositoryRestResource_85;

    public static String RepositoryRestResource_88;

    public static String RepositoryRestResource_91;

    public static String RepositoryRestResource_94;

    public static String RepositoryRestResource_97;

    public static String RepositoryRestResource2_0;

    public static String RepositoryRestResource2_1;

    public static String RepositoryRestResource2_19;

    public static String RepositoryRestResource2_23;

    public static String RepositoryRestResource2_30;

    public static String RepositoryRestResource2_33;

    public static String RepositoryRestResource2_36;

    public static String RepositoryRestResource2_4;

    public static String RepositoryRestResource2_40;

    public static String RepositoryRestResource2_43;

    public static String RepositoryRestResource2_47;

    public static String UploadUtils_1;

    public static String RepositoryRestResource2_8;

    public static String RepositoryRestResource2_9;

    /**
     * A new message needs both a field here and an entry in the bundle. Field order does not
     * matter, since matching goes by name, as UploadUtils_1 placed among the other keys shows.
     */
    public static String UploadUtils_2;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
