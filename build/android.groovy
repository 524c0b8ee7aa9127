// Android steps that Maven lacks, run by gmavenplus at generate-sources:
// AAR classes onto the class paths, the data binding layout processor and base binding classes,
// aapt's R classes and resource APK, and Robolectric's test_config.properties.
import android.databinding.tool.BaseDataBinder
import android.databinding.tool.DataBindingBuilder
import android.databinding.tool.LayoutXmlProcessor
import android.databinding.tool.store.LayoutInfoInput
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def copy(File from, File to) {
    to.parentFile.mkdirs()
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
}

def pkg = 'com.lanrovio.detransport'
def target = new File(project.build.directory)
def gen = new File(target, 'generated-sources')
def db = new File(target, 'databinding')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def resDirs = []
def packages = []
def classLogDirs = []
def jar = new DefaultArtifactHandler('jar')
jar.addedToClasspath = true

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}_${a.artifactId}")
    if (!dir.exists()) {
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(entry).bytes
            }
        }
        // aapt v1 knows only the long form of an id declaration
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        }
        if (new File(dir, 'data-binding').exists())
            new File(dir, 'data-binding').eachFile { f -> copy(f, new File(db, "dependencies/$f.name")) }
    }
    def classes = new File(dir, 'classes.jar')
    a.file = classes.exists() ? classes : dir
    a.artifactHandler = jar
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        // support library resources clash with androidx.core's; their R classes still come from these ids
        if (a.groupId != 'com.android.support' && new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
    }
    if (new File(dir, 'data-binding-base-class-log').exists()) classLogDirs << new File(dir, 'data-binding-base-class-log')
}

// Data binding: the layouts lose their expressions for aapt, and the binding base classes are written
def res = new File(db, 'res')
def srcRes = new File(project.basedir, 'src/main/res')
srcRes.eachFileRecurse(groovy.io.FileType.FILES) { copy(it, new File(res, srcRes.relativePath(it))) }
def writer = new DataBindingBuilder().createJavaFileWriter(new File(gen, 'databinding'))
def processor = new LayoutXmlProcessor(pkg, writer, { it } as LayoutXmlProcessor.OriginalFileLookup, true)
processor.processResources(new LayoutXmlProcessor.ResourceInput(false, srcRes, res), false, true)
processor.writeLayoutInfoFiles(new File(db, 'layout-info'))
['log', 'class-log'].each { new File(db, it).mkdirs() }
new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args([], [], new File(db, 'layout-info'), classLogDirs,
        new File(db, 'class-log'), new File(db, 'log'), pkg, false, null, true, false, true)), null).generateAll(writer)

def rDir = new File(gen, 'r')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', res.path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().join(':'), '-J', rDir.path, '-F', new File(target, 'resources.ap_').path]
def aapt = cmd.execute()
def err = new StringBuilder()
aapt.waitForProcessOutput(System.out, err)
if (aapt.exitValue() != 0) throw new IllegalStateException("aapt failed: $err")
[rDir, new File(gen, 'databinding'), new File(project.basedir, 'stubs/firebase')].each { project.addCompileSourceRoot(it.path) }

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${new File(target, 'resources.ap_').path}
android_merged_manifest=${manifest.path}
android_custom_package=$pkg
"""
