/*
 * Runs a Maven "run" goal that extends the App Engine plugin's run goal and also starts a
 * Datastore emulator. It uses a local SDK directory if one exists, otherwise a managed SDK, and
 * writes that location into the parent's private cloudSdkHome field. It then stops any dev server
 * on the configured host and port and starts the emulator on a background thread. Last, it hands
 * over to the parent goal, and any exception becomes a MojoExecutionException.
 */
import com.google.cloud.tools.appengine.AppEngineException;
import com.google.cloud.tools.appengine.configuration.StopConfiguration;
import com.google.cloud.tools.appengine.operations.CloudSdk;
import com.google.cloud.tools.appengine.operations.Gcloud;
import com.google.cloud.tools.appengine.operations.cloudsdk.CloudSdkNotFoundException;
import com.google.cloud.tools.appengine.operations.cloudsdk.process.ProcessHandlerException;
import com.google.cloud.tools.managedcloudsdk.ManagedCloudSdk;
import com.google.cloud.tools.managedcloudsdk.Version;
import com.google.cloud.tools.managedcloudsdk.components.SdkComponent;
import com.google.cloud.tools.maven.cloudsdk.NoOpProgressListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "run", defaultPhase = LifecyclePhase.DEPLOY)
public class RunMojo extends com.google.cloud.tools.maven.run.RunMojo {
    @Parameter(alias = "datastore.port", property = "datastore.port", required = true)
    private Integer datastorePort;

    @Override
    public void execute() throws MojoExecutionException {
        try {
            // A locally provided SDK takes precedence over the managed installation
            var sdkPath = Paths.get("/localhost/packages/ds/google-cloud-sdk");
            if (!Files.exists(sdkPath)) {
                // The managed SDK is set up only when the local directory is absent.
                sdkPath = installSdk();
            }
            // This instance is used only by the emulator thread; the parent goal finds the SDK
            // through the field written next.
            var sdk = new CloudSdk.Builder().sdkPath(sdkPath).build();

            // The parent mojo reads the SDK location from this private field
            FieldUtils.writeField(this, "cloudSdkHome", new File(sdkPath.toUri()),
                    true);

            // Stops a dev server left on the same host and port. An AppEngineException from stop
            // is ignored, and then the one-second sleep is skipped too.
            try {
                getAppEngineFactory()
                        .devServerStop()
                        .stop(StopConfiguration
                                .builder()
                                .host(getHost())
                                .port(getPort())
                                .build());

                Thread.sleep(1000L);
            }
            catch (AppEngineException ignored) {
            }

            // The emulator starts on its own thread so super.execute() is not held up. Its
            // failures are only printed, so the goal carries on without an emulator.
            new Thread(() ->
            {
                try {
                    Gcloud
                            .builder(sdk)
                            .build()
                            .runCommand(Arrays.asList(
                                    "beta",
                                    "emulators",
                                    "datastore",
                                    "start",
                                    "--host-port",
                                    "0.0.0.0:" + datastorePort,
                                    "--project",
                                    getProjectId(),
                                    "--no-store-on-disk"));
                }
                catch (CloudSdkNotFoundException | IOException | ProcessHandlerException exception) {
                    exception.printStackTrace();
                }
            }).start();

            // Must come after the field write, because the parent's run reads cloudSdkHome.
            super.execute();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Only the message is carried over; the stack trace is printed just above.
            throw new MojoExecutionException(e.getMessage());
        }
    }

    /**
     * Sets up the managed SDK for the configured version with three components. Each step runs
     * only when its part is missing, so later runs skip work already done. Returns the SDK home.
     */
    private Path installSdk() throws Exception {
        var sdk = ManagedCloudSdk.newManagedSdk(new Version(getCloudSdkVersion()));

        if (!sdk.isInstalled()) {
            // No progress is reported, and installer output goes straight to standard output.
            sdk.newInstaller().install(new NoOpProgressListener(), System.out::print);
        }

        if (!sdk.hasComponent(SdkComponent.APP_ENGINE_JAVA)) {
            sdk.newComponentInstaller()
                    .installComponent(SdkComponent.APP_ENGINE_JAVA,
                            new NoOpProgressListener(),
                            System.out::print);
        }

        if (!sdk.hasComponent(SdkComponent.CLOUD_DATASTORE_EMULATOR)) {
            sdk.newComponentInstaller()
                    .installComponent(SdkComponent.CLOUD_DATASTORE_EMULATOR,
                            new NoOpProgressListener(),
                            System.out::print);
        }

        if (!sdk.hasComponent(SdkComponent.BETA)) {
            sdk.newComponentInstaller()
                    .installComponent(SdkComponent.BETA,
                            new NoOpProgressListener(),
                            System.out::print);
        }

        return sdk.getSdkHome();
    }
}
