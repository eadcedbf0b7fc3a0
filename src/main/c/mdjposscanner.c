/*
 * JNI library mdjposscanner: the native side of MDScannerService. The scanner is a serial device
 * (a tty such as /dev/ttyACM0, or a pty); an id is the file descriptor of the opened device.
 */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <termios.h>
#include <unistd.h>

/* Waits for input so long (ms) before each read, so that disabling the service stays prompt. */
#define READ_WAIT 200

/* Reads up to n bytes; returns the count read before input stopped, or -1 on an error or hang-up. */
static int readFully(int fd, jbyte *buf, int n) {
	int	got	= 0;

	while (got < n) {
		struct pollfd	p	= { fd, POLLIN, 0 };
		int				r	= poll(&p, 1, READ_WAIT);

		if (r < 0)
			return -1;
		if (r == 0)
			return got;
		r = read(fd, buf + got, n - got);
		if (r <= 0)
			return -1;
		got += r;
	}
	return got;
}

JNIEXPORT jint JNICALL Java_com_galdavo_javapos_MDScannerService_nativeOpen(JNIEnv *env, jobject self, jstring identifier) {
	struct termios	tio;
	const char		*path;
	int				fd;

	if (identifier == NULL)
		return -1;
	path = (*env)->GetStringUTFChars(env, identifier, NULL);
	fd = open(path, O_RDWR | O_NOCTTY);
	(*env)->ReleaseStringUTFChars(env, identifier, path);
	if (fd >= 0 && tcgetattr(fd, &tio) == 0) {
		cfmakeraw(&tio);
		tcsetattr(fd, TCSANOW, &tio);
	}
	return fd;
}

JNIEXPORT jint JNICALL Java_com_galdavo_javapos_MDScannerService_nativeClose(JNIEnv *env, jobject self, jint deviceId) {
	return deviceId < 0 ? 0 : close(deviceId);
}

/*
 * Reads one packet: 2-byte little-endian length, 2-byte symbology, data. Returns its size (only
 * what fits is copied into buffer), 0 when nothing or only part of a packet came, -1 when the
 * device is gone.
 */
JNIEXPORT jint JNICALL Java_com_galdavo_javapos_MDScannerService_nativeScan(JNIEnv *env, jobject self, jint deviceId, jbyteArray buffer) {
	jbyte	packet[4 + 0xffff];
	jsize	size	= (*env)->GetArrayLength(env, buffer);
	int		got		= readFully(deviceId, packet, 4);
	int		length;

	if (got < 4)
		return got < 0 ? -1 : 0;
	length = (packet[0] & 0xff) | (packet[1] & 0xff) << 8;
	got = readFully(deviceId, packet + 4, length);
	if (got < length)
		return got < 0 ? -1 : 0;
	(*env)->SetByteArrayRegion(env, buffer, 0, 4 + length < size ? 4 + length : size, packet);
	return 4 + length;
}

JNIEXPORT jint JNICALL Java_com_galdavo_javapos_MDScannerService_nativeWrite(JNIEnv *env, jobject self, jint deviceId, jbyteArray buffer) {
	jsize	size	= (*env)->GetArrayLength(env, buffer);
	jbyte	*data	= (*env)->GetByteArrayElements(env, buffer, NULL);
	int		done	= 0;

	while (done < size) {
		int	r	= write(deviceId, data + done, size - done);

		if (r < 0) {
			done = -1;
			break;
		}
		done += r;
	}
	(*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
	return done;
}
