/*
 * Stands in for the device's class path under Robolectric: android-all carries a few
 * org.apache.http classes of its own (an older SSLSocketFactory) that, inside the sandbox, would
 * shadow HttpClient 4.5's and break its HTTPS connections (GeocodeTask's web fallback). This
 * configurer, registered in src/test/resources/META-INF/services, has the sandbox take
 * org.apache.http from the test class path instead, where pom.xml lists HttpClient first.
 */
package webstub;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

public class ApacheHttpConfigurer extends AndroidConfigurer {
    public ApacheHttpConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
