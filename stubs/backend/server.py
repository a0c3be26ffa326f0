#!/usr/bin/env python3
"""Stand-in for the coach app's own server and its storage host (Python 3 standard library only).

HTTPS (default 127.0.0.1:443): https://api.coach-app.example/api/coach/... and /storage/token|url,
plus the pages the app shows in its browser (instructions, messages, coach home pages, invitations).
HTTP (default 127.0.0.1:80): the Qiniu upload host upload.qiniu.com (multipart POST token, key, file)
and the stored files at http://storage.coach-app.example/<key> (also the update APK beside version.json;
HTTPS serves them too, for the welcome article's cover).
All state is in memory. Each verification code is printed on stdout as "SMS <phone> <code>", each feedback
as "FEEDBACK <coach id> <json>", each push registration as "PUSH <phone> <JSON of Alias, UUID, PushID,
ClientVersion, clientType>".
The announced app version is read on every request from version.json beside this file, or from the
file named by COACH_VERSION_FILE. Errors answer HTTP 400 (401 for a bad token) with {code, message, datum?}.

Certificate (20 years from 2025-01-01, so a clock behind the maker's does not reject it) and truststore,
made from the project root with:
  mkdir -p /tmp/ca && touch /tmp/ca/index.txt
  openssl req -new -newkey rsa:2048 -nodes -subj /CN=api.coach-app.example \
    -addext subjectAltName=DNS:api.coach-app.example,DNS:upload.qiniu.com,DNS:storage.coach-app.example,DNS:localhost \
    -keyout stubs/backend/key.pem -out /tmp/ca/req.csr
  openssl ca -batch -selfsign -notext -keyfile stubs/backend/key.pem -in /tmp/ca/req.csr -out stubs/backend/cert.pem \
    -startdate 20250101000000Z -enddate 20450101000000Z -config <(printf '[ca]\ndefault_ca=c\n[c]\n\
database=/tmp/ca/index.txt\nnew_certs_dir=/tmp/ca\nrand_serial=yes\ndefault_md=sha256\npolicy=p\n\
copy_extensions=copy\n[p]\ncommonName=supplied\n')
  keytool -importcert -noprompt -storetype PKCS12 -keystore stubs/truststore.p12 -storepass changeit \
    -alias coach-backend -file stubs/backend/cert.pem
"""
import argparse, base64, collections, hashlib, hmac, html, itertools, json, mimetypes, os, random, re
import secrets, ssl, struct, sys, threading, time, traceback, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
API_URL = 'https://api.coach-app.example'
STORE_URL = 'http://storage.coach-app.example/'
TOKEN_TTL = 7 * 86400
CODE_TTL = 600
INVITE_SMS = 10          # SMS each side gets when an invitation code is used
VIP_INVITES = 10         # invitations that make a coach VIP (free SMS reminders for a year)
NEW_COACH_SMS = 10
PRODUCTS = {'ptholasms100': (100, 1000), 'ptholasms500': (500, 4500)}   # productID: (SMS, price in fen)
CERT_TYPES = [(1, '国家职业资格健身教练证'), (2, 'ACE私人教练认证'), (3, 'NASM私人教练认证'),
              (4, 'ACSM私人教练认证'), (5, '急救员证书(CPR/AED)')]
DEFAULT_TAGS = ['增肌', '减脂', '塑形', '力量训练', '瑜伽', '普拉提', '拳击', '康复训练']
DEFAULT_TYPE = '默认课程'
PHONE = re.compile(r'1\d{10}$')

# City code -> name, as the app builds its list: CityListUtil's fixed entries, ItemCity's hot cities, res/raw/city.
CITIES = {'1:81': '香港', '1:82': '澳门', '1.11': '北京', '1:11': '北京', '1:12': '天津', '1:31': '上海',
          '1:50': '重庆', '1:44:1': '广州', '1:44:3': '深圳', '1:33:1': '杭州', '1:51:1': '成都',
          '1:42:1': '武汉', '1:32:1': '南京', '1:32:5': '苏州', '1:61:1': '西安', '1:53:1': '昆明',
          '1:43:1': '长沙', '1:21:2': '大连'}
try:
    with open(os.path.join(HERE, '../../src/main/res/raw/city'), encoding='utf-8') as f:
        for line in f:
            part = line.split('"中国')[0].split('" "')
            if len(part) > 2 and len(part[1].split(':')) == 3:
                CITIES[part[1]] = part[2].replace('"', '').strip()
except OSError:
    pass

LOCK = threading.RLock()
SEQ = collections.defaultdict(lambda: itertools.count(1))
CODES = {}      # phone -> (code, expiry)
SESSIONS = {}   # access token -> session {cid, tokens: {access: expiry}, refresh}
REFRESH = {}    # refresh token -> session
COACHES, BY_PHONE, SHARE_CODES = {}, {}, {}
UNIONS, WX_BOUND = {}, {}   # WeChat union id -> account; account -> coach id
STUDENTS, TYPES, COURSES, MESSAGES, CHARGES = {}, {}, {}, {}, {}
FILES = {}      # storage key -> (bytes, content type)
UPLOAD_SECRET = secrets.token_bytes(20)


class Err(Exception):
    def __init__(self, code, message, status=400, datum=None):
        super().__init__(message)
        self.code, self.message, self.status, self.datum = code, message, status, datum

    def body(self):
        out = {'code': self.code, 'message': self.message}
        if self.datum is not None:
            out['datum'] = self.datum
        return out


def num(p, key, default=None, kind=int):
    v = p.get(key)
    if v is None or v == '':
        if default is None:
            raise Err(10001, '缺少参数' + key)
        return default
    try:
        return kind(v)
    except (TypeError, ValueError):
        raise Err(10001, key + '格式错误')


def text(p, key):
    v = str(p.get(key) or '').strip()
    if not v:
        raise Err(10001, '缺少参数' + key)
    return v


def page(items, p):
    off = num(p, 'offset', 0)
    return items[off:off + num(p, 'limit', 20)]


def png(w, h, rgb):
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


FILES['share.png'] = (png(120, 120, (255, 140, 0)), 'image/png')
FILES['welcome.jpg'] = (png(160, 120, (46, 139, 87)), 'image/png')


def qetag(data):
    """Qiniu's file hash: urlsafe base64 of 0x16+sha1 (one 4 MB block) or 0x96+sha1 of the blocks' sha1s."""
    block = 4 << 20
    parts = [data[i:i + block] for i in range(0, len(data), block)] or [b'']
    if len(parts) == 1:
        d = b'\x16' + hashlib.sha1(parts[0]).digest()
    else:
        d = b'\x96' + hashlib.sha1(b''.join(hashlib.sha1(b).digest() for b in parts)).digest()
    return base64.urlsafe_b64encode(d).decode()


def upload_token():
    policy = base64.urlsafe_b64encode(json.dumps(
        {'scope': 'coach', 'deadline': int(time.time()) + 3600}).encode()).decode()
    sign = base64.urlsafe_b64encode(hmac.new(UPLOAD_SECRET, policy.encode(), 'sha1').digest()).decode()
    return 'coach-stand-in:%s:%s' % (sign, policy)


def upload_token_ok(token):
    try:
        _, sign, policy = token.split(':')
        good = base64.urlsafe_b64encode(hmac.new(UPLOAD_SECRET, policy.encode(), 'sha1').digest()).decode()
        return hmac.compare_digest(sign, good) and \
            json.loads(base64.urlsafe_b64decode(policy))['deadline'] > time.time()
    except (ValueError, KeyError):
        return False


def message(cid, title, msg, url=None):
    mid = next(SEQ['msg'])
    MESSAGES[mid] = {'cid': cid, 'MsgID': mid, 'Title': title, 'Msg': msg,
                     'Url': url or '%s/pages/message/%d' % (API_URL, mid), 'Status': 0}


def new_coach(phone):
    cid = next(SEQ['coach'])
    code = ''.join(random.choice('ABCDEFGHJKLMNPQRSTUVWXYZ23456789') for _ in range(6))
    while code in SHARE_CODES:
        code = ''.join(random.choice('ABCDEFGHJKLMNPQRSTUVWXYZ23456789') for _ in range(6))
    c = dict(CoachID=cid, Phone=phone, RealName='', Avatar='', Gender=0, Height=0.0, Weight=0.0, Bust=0.0,
             Waist=0.0, Hips=0.0, ProvinceCode='', CityCode='', CityName='', Tags=[], WechatName='',
             WechatCityName='', University='', Employer='', MinTuition=0, MaxTuition=0, wx=None,
             ShareCode=code, inviter=None, invited=[], RemainNumber=NEW_COACH_SMS, EarlyWarn=3600,
             VipValidTime=0, photos=[], certs=[], push={}, feedback=[])
    COACHES[cid], BY_PHONE[phone], SHARE_CODES[code] = c, cid, cid
    tid = next(SEQ['type'])
    TYPES[tid] = {'cid': cid, 'id': tid, 'Name': DEFAULT_TYPE, 'default': True}
    message(cid, '欢迎使用教练好', '<img=%swelcome.jpg>添加学员、排课、记录上课情况，都可以在这里完成。点开查看使用说明。'
            % STORE_URL.replace('http:', 'https:'), API_URL + '/pages/instructions')   # an article: its cover image (the app takes .jpg names only)
    return c


def issue(cid, s=None):
    s = s or {'cid': cid, 'tokens': {}}
    access = secrets.token_hex(16)
    s['tokens'][access] = time.time() + TOKEN_TTL
    SESSIONS[access] = s
    REFRESH.pop(s.get('refresh'), None)
    s['refresh'] = secrets.token_hex(16)
    REFRESH[s['refresh']] = s
    return {'access_token': access, 'token_type': 'Bearer', 'expires_in': TOKEN_TTL,
            'refresh_token': s['refresh'], 'phone': COACHES[cid]['Phone']}


def wx_account(code):
    if not code.startswith('wx:') or len(code) < 4:
        raise Err(10118, '微信授权失败，请重新登录')
    return code[3:]


def union_id(account):
    return 'o' + hashlib.sha1(('union:' + account).encode()).hexdigest()[:27]


def mine(table, c, key, what):
    try:
        row = table.get(int(key))
    except (TypeError, ValueError):
        row = None
    if not row or row['cid'] != c['CoachID']:
        raise Err(10004, what + '不存在')
    return row


def default_type(c):
    return next(t['id'] for t in TYPES.values() if t['cid'] == c['CoachID'] and t.get('default'))


def set_status(co, new):
    """A course holds one of its student's credits while scheduled (1) or finished (3), as the app counts."""
    st = STUDENTS[co['student']]
    held, holds = co['status'] in (1, 3), new in (1, 3)
    if holds and not held:
        st['credits'] = max(0, st['credits'] - 1)
    elif held and not holds:
        st['credits'] += 1
    co['status'] = new


def remove_course(co):
    set_status(co, None)
    del COURSES[co['id']]


def new_course(c, sid, start, end, tid, status=1):
    co = {'cid': c['CoachID'], 'id': next(SEQ['course']), 'student': sid, 'timeStart': start,
          'timeEnd': end, 'courseID': tid, 'status': None}
    COURSES[co['id']] = co
    set_status(co, status)


def course_out(co):
    return {'id': co['id'], 'timeStart': co['timeStart'], 'timeEnd': co['timeEnd'], 'courseID': co['courseID'],
            'status': co['status'], 'StuRemarks': STUDENTS[co['student']]['RemarkName'],
            'studentList': [co['student']]}


def student_out(s):
    cs = [co for co in COURSES.values() if co['student'] == s['StudentID']]
    done = [co['timeStart'] for co in cs if co['status'] == 3]
    return {'StudentID': s['StudentID'], 'RealName': '', 'Nickname': '', 'RemarkName': s['RemarkName'],
            'Phone': s['Phone'], 'Avatar': '', 'State': 0, 'Gender': 0, 'NumberOfNotCourse': s['credits'],
            'NumberOfUnCourse': sum(co['status'] == 1 for co in cs), 'NumberOfOverCourse': len(done),
            'LastCourseTimeStamp': max(done, default=0), 'SMSAlerts': s['SMSAlerts']}


def popular(c):
    return sum(s['cid'] == c['CoachID'] for s in STUDENTS.values())


COACH_KEYS = ('CoachID', 'Phone', 'RealName', 'Avatar', 'Gender', 'Height', 'Weight', 'Bust', 'Waist', 'Hips',
              'ProvinceCode', 'CityCode', 'CityName', 'WechatName', 'WechatCityName', 'University', 'Employer',
              'MinTuition', 'MaxTuition')

API = {}


def api(path, auth=True):
    def reg(f):
        API[path] = (f, auth)
        return f
    return reg


# ---- account ----

@api('user/phoneVerification', auth=False)
def phone_verification(c, p):
    phone = str(p.get('phone', ''))
    if not PHONE.match(phone):
        raise Err(10101, '手机号错误')
    code = ''.join(random.choice('0123456789') for _ in range(6))
    CODES[phone] = (code, time.time() + CODE_TTL)
    print('SMS %s %s' % (phone, code), flush=True)
    return {}


@api('user/login', auth=False)
def login(c, p):
    phone, code, wx_code, union = (str(p.get(k) or '') for k in ('phone', 'verification', 'wechatCode', 'wechatUnionID'))
    if wx_code and not phone:
        account = wx_account(wx_code)
        if account in WX_BOUND:
            return issue(WX_BOUND[account])
        UNIONS[union_id(account)] = account
        raise Err(10106, '请绑定手机号', datum={'WechatUnionid': union_id(account)})
    if not PHONE.match(phone):
        raise Err(10101, '手机号错误')
    sent = CODES.get(phone)
    if not sent or sent[1] < time.time():
        raise Err(10115, '验证码已过期，请重新获取')
    if code != sent[0]:
        raise Err(10103, '验证码错误')
    c = COACHES.get(BY_PHONE.get(phone))
    account = None
    if union:
        account = UNIONS.get(union)
        if account is None:
            raise Err(10118, '微信授权失败，请重新登录')
        cid = c['CoachID'] if c else None
        if WX_BOUND.get(account, cid) != cid or (c and c['wx'] not in (None, account)):
            raise Err(10116, '该手机号或微信已绑定其他账号')
    del CODES[phone]
    c = c or new_coach(phone)
    if account:
        c['wx'], c['WechatName'], WX_BOUND[account] = account, account, c['CoachID']
    return issue(c['CoachID'])


@api('user/refresh-token', auth=False)
def refresh_token(c, p):
    s = REFRESH.get(p.get('refresh_token'))
    if not s:
        raise Err(10002, '登录已失效，请重新登录', 401)
    return issue(s['cid'], s)


@api('user/logout')
def logout(c, p, session):
    for t in session['tokens']:
        SESSIONS.pop(t, None)
    REFRESH.pop(session['refresh'], None)
    return {}


@api('user/userinfo')
def userinfo(c, p):
    out = {k: c[k] for k in COACH_KEYS}
    pop = popular(c)
    out.update(Tags=[{'Name': t} for t in c['Tags']], HomePage='%s/coach/%d' % (API_URL, c['CoachID']),
               Popular=pop, Rank=1 + sum(popular(o) > pop for o in COACHES.values()))
    return out


@api('user/editinfo')
def editinfo(c, p):
    new = {k: str(p[k]).strip() for k in ('RealName', 'Avatar', 'Employer', 'University') if k in p}
    new.update({k: num(p, k, kind=float) for k in ('Height', 'Weight', 'Bust', 'Waist', 'Hips') if k in p})
    new.update({k: num(p, k) for k in ('Gender', 'MinTuition', 'MaxTuition') if k in p})
    if 'CityCode' in p:
        code = str(p['CityCode'])
        new.update(CityCode=code, CityName=CITIES.get(code, ''), ProvinceCode=':'.join(code.split(':')[:2]))
    if 'Tags' in p:
        new['Tags'] = [t.strip() for t in str(p['Tags']).split(',') if t.strip()]
    c.update(new)
    return {}


# ---- students ----

@api('student/studentList')
def student_list(c, p):
    ss = sorted((s for s in STUDENTS.values() if s['cid'] == c['CoachID']), key=lambda s: -s['StudentID'])
    return {'InfoList': [student_out(s) for s in page(ss, p)]}


@api('student/studentInfo')
def student_info(c, p):
    return student_out(mine(STUDENTS, c, p.get('id'), '学员'))


@api('student/addStudent')
def add_student(c, p):
    phone, name, coin = str(p.get('Phone', '')), text(p, 'RemarkName'), num(p, 'Coin', 0)
    if not PHONE.match(phone):
        raise Err(10001, '手机号有误')
    if coin < 0:
        raise Err(10001, 'Coin格式错误')
    if any(s['cid'] == c['CoachID'] and s['Phone'] == phone for s in STUDENTS.values()):
        raise Err(10201, '该学员已添加')
    sid = next(SEQ['student'])
    STUDENTS[sid] = {'cid': c['CoachID'], 'StudentID': sid, 'Phone': phone, 'RemarkName': name,
                     'credits': coin, 'SMSAlerts': 0}
    return {}


@api('student/editStudent')
def edit_student(c, p):
    s = mine(STUDENTS, c, p.get('id'), '学员')
    new = {}
    if 'RemarkName' in p:
        new['RemarkName'] = text(p, 'RemarkName')
    if 'SMSAlerts' in p:
        new['SMSAlerts'] = num(p, 'SMSAlerts')
        if new['SMSAlerts'] not in (0, 1):
            raise Err(10001, 'SMSAlerts格式错误')
    if 'ClassNum' in p:
        new['credits'] = max(0, s['credits'] + num(p, 'ClassNum'))
    s.update(new)
    return {}


@api('student/delStudent')
def del_student(c, p):
    s = mine(STUDENTS, c, p.get('id'), '学员')
    for co in [co for co in COURSES.values() if co['student'] == s['StudentID']]:
        del COURSES[co['id']]
    del STUDENTS[s['StudentID']]
    return {}


# ---- course types ----

@api('course/courseTypes')
def course_types(c, p):
    ts = sorted((t for t in TYPES.values() if t['cid'] == c['CoachID']), key=lambda t: (not t.get('default'), t['id']))
    return {'CourseTypeList': [{'id': t['id'], 'Name': t['Name']} for t in ts]}


def check_type_name(c, name, tid=None):
    if any(t['cid'] == c['CoachID'] and t['Name'] == name and t['id'] != tid for t in TYPES.values()):
        raise Err(10301, '课程名称已存在')
    return name


@api('course/addCourseType')
def add_course_type(c, p):
    name = check_type_name(c, text(p, 'Name'))
    tid = next(SEQ['type'])
    TYPES[tid] = {'cid': c['CoachID'], 'id': tid, 'Name': name}
    return {'id': tid}


@api('course/editCourseType')
def edit_course_type(c, p):
    t = mine(TYPES, c, p.get('id'), '课程类型')
    if t.get('default'):
        raise Err(10302, '默认课程不能修改')
    t['Name'] = check_type_name(c, text(p, 'Name'), t['id'])
    return {}


@api('course/delCourseType')
def del_course_type(c, p):
    t = mine(TYPES, c, p.get('id'), '课程类型')
    if t.get('default'):
        raise Err(10302, '默认课程不能删除')
    for co in COURSES.values():
        if co['courseID'] == t['id']:
            co['courseID'] = default_type(c)
    del TYPES[t['id']]
    return {}


# ---- courses ----

def course_type(c, p, default):
    tid = num(p, 'courseID', 0)
    return mine(TYPES, c, tid, '课程类型')['id'] if tid else default


@api('course/courseList')
def course_list(c, p):
    lo, hi = num(p, 'TimeStart', 0), num(p, 'TimeEnd', 2 ** 62)
    status, student = num(p, 'Status', -1), num(p, 'Student', -1)
    cs = [co for co in COURSES.values() if co['cid'] == c['CoachID'] and lo <= co['timeStart'] < hi
          and status in (-1, co['status']) and student in (-1, co['student'])]
    cs.sort(key=lambda co: (-co['timeStart'], -co['id']))   # newest first: the schedule pages reverse it
    return {'CourseList': [course_out(co) for co in page(cs, p)]}


@api('course/courseInfo')
def course_info(c, p):
    return course_out(mine(COURSES, c, p.get('id'), '课程'))


@api('course/editCourse')
def edit_course(c, p):
    if num(p, 'id', 0) == 0:
        sids = [mine(STUDENTS, c, sid, '学员')['StudentID'] for sid in p.get('studentList') or []]
        if not sids:
            raise Err(10001, '请选择学员')
        start = num(p, 'timeStart')
        end, tid = num(p, 'timeEnd', start + 3600), course_type(c, p, default_type(c))
        for sid in sids:
            new_course(c, sid, start, end, tid)
        return {}
    co = mine(COURSES, c, p.get('id'), '课程')
    status = num(p, 'status', co['status'])
    if status not in (1, 3, 6):
        raise Err(10001, 'status格式错误')
    co.update(courseID=course_type(c, p, co['courseID']), timeStart=num(p, 'timeStart', co['timeStart']),
              timeEnd=num(p, 'timeEnd', co['timeEnd']))
    set_status(co, status)
    return {}


@api('course/delCourse')
def del_course(c, p):
    if p.get('StudentCourseID'):
        remove_course(mine(COURSES, c, p['StudentCourseID'], '课程'))
    else:
        sid, status = mine(STUDENTS, c, p.get('StudentID'), '学员')['StudentID'], num(p, 'Status')
        for co in [co for co in COURSES.values() if co['student'] == sid and co['status'] == status]:
            remove_course(co)
    return {}


@api('course/updateCourses')
def update_courses(c, p):
    lo, hi = num(p, 'queryTimeStart'), num(p, 'queryTimeEnd')
    plan = []
    for it in p.get('coursesInfo') or []:
        sid = mine(STUDENTS, c, (it.get('studentList') or [0])[0], '学员')['StudentID']
        status = {0: 1, 1: 1, 3: 3, 6: 6}.get(num(it, 'status', 0))
        if status is None:
            raise Err(10001, 'status格式错误')
        start, old, kind = num(it, 'timeStart'), COURSES.get(num(it, 'id', 0)), TYPES.get(num(it, 'courseID', 0))
        plan.append((old if old and old['cid'] == c['CoachID'] else None, sid, status, start, num(it, 'timeEnd', start + 3600),
                     kind['id'] if kind and kind['cid'] == c['CoachID'] else default_type(c)))
    keep = {old['id'] for old, *_ in plan if old}
    for co in [co for co in COURSES.values() if co['cid'] == c['CoachID'] and lo <= co['timeStart'] < hi
               and co['id'] not in keep]:
        remove_course(co)
    for old, sid, status, start, end, tid in plan:
        if not old:
            new_course(c, sid, start, end, tid, status)
            continue
        if old['student'] != sid:
            set_status(old, None)
            old['student'] = sid
        old.update(timeStart=start, timeEnd=end, courseID=tid)
        set_status(old, status)
    return {}


# ---- messages, push, version ----

@api('user/message')
def message_list(c, p):
    ms = sorted((m for m in MESSAGES.values() if m['cid'] == c['CoachID']), key=lambda m: -m['MsgID'])
    return {'MsgList': [{k: v for k, v in m.items() if k != 'cid'} for m in page(ms, p)]}


@api('user/editMessage')
def edit_message(c, p):
    status = num(p, 'Status', 1)
    if num(p, 'EditAll', 0) == 1:
        for m in MESSAGES.values():
            if m['cid'] == c['CoachID']:
                m['Status'] = status
    else:
        mine(MESSAGES, c, p.get('MsgID'), '消息')['Status'] = status
    return {}


@api('user/delMessage')
def del_message(c, p):
    if num(p, 'DelAll', 0) == 1:
        for mid in [m['MsgID'] for m in MESSAGES.values() if m['cid'] == c['CoachID']]:
            del MESSAGES[mid]
    else:
        del MESSAGES[mine(MESSAGES, c, p.get('MsgID'), '消息')['MsgID']]
    return {}


@api('user/registrationPush')
def registration_push(c, p):
    c['push'] = {k: str(p.get(k, '')) for k in ('Alias', 'UUID', 'PushID', 'ClientVersion', 'clientType')}
    print('PUSH %s %s' % (c['Phone'], json.dumps(c['push'], ensure_ascii=False)), flush=True)
    return {}


def version_file():
    return os.environ.get('COACH_VERSION_FILE') or os.path.join(HERE, 'version.json')


@api('user/andiodEdition')
def app_version(c, p):
    with open(version_file(), encoding='utf-8') as f:
        v = json.load(f)
    return {k: v.get(k) for k in ('VersionCode', 'VersionUpdateInfo', 'AppLoadUrl')}


# ---- profile ----

@api('user/photoList')
def photo_list(c, p):
    return {'Photos': [{'Url': u} for u in c['photos']]}


@api('user/postPhoto')
def post_photo(c, p):
    c['photos'].append(text(p, 'Url'))
    return {}


@api('user/delPhoto')
def del_photo(c, p):
    url = text(p, 'Url')
    if url not in c['photos']:
        raise Err(10004, '照片不存在')
    c['photos'].remove(url)
    return {}


@api('user/certificates')
def certificates(c, p):
    return {'CoachCertificates': c['certs']}


@api('user/certificatTypes')
def certificate_types(c, p):
    return {'Certificates': [{'ID': i, 'Name': n} for i, n in CERT_TYPES]}


@api('user/submitCertificat')
def submit_certificate(c, p):
    tid, url = num(p, 'CertificatID'), text(p, 'Url')
    name = dict(CERT_TYPES).get(tid)
    if not name:
        raise Err(10004, '证书类型不存在')
    c['certs'].append({'ID': next(SEQ['cert']), 'CertificateID': tid, 'CertificateName': name, 'State': 0, 'Url': url})
    message(c['CoachID'], '证书已提交', '你提交的「%s」正在审核中，审核通过后将显示为已认证。' % name)
    return {}


@api('user/defTages')
def default_tags(c, p):
    return {'Tags': ','.join(DEFAULT_TAGS)}


# ---- reminders, SMS purchase ----

@api('user/notices')
def notices(c, p):
    return {'RemainNumber': c['RemainNumber'], 'EarlyWarn': c['EarlyWarn'],
            'VipFree': int(c['VipValidTime'] > time.time()), 'VipValidTime': c['VipValidTime']}


@api('user/editNotices')
def edit_notices(c, p):
    warn = num(p, 'EarlyWarn')
    if warn <= 0:
        raise Err(10001, 'EarlyWarn格式错误')
    c['EarlyWarn'] = warn
    return {}


@api('user/androidSmsPayProof')
def sms_pay_proof(c, p):
    product = str(p.get('productID', ''))
    if product not in PRODUCTS:
        raise Err(10401, '商品不存在')
    count, amount = PRODUCTS[product]
    now, cid = int(time.time()), 'ch_' + secrets.token_hex(12)
    order = '%d%06d' % (now, next(SEQ['order']))
    charge = {'id': cid, 'object': 'charge', 'created': now, 'livemode': False, 'paid': False, 'refunded': False,
              'app': 'app_coach', 'channel': 'alipay', 'order_no': order, 'client_ip': '127.0.0.1',
              'amount': amount, 'amount_settle': amount, 'currency': 'cny', 'subject': '短信提醒%d条' % count,
              'body': '教练好短信提醒%d条' % count, 'extra': {}, 'time_paid': None, 'time_expire': now + 3600,
              'time_settle': None, 'transaction_no': None,
              'refunds': {'object': 'list', 'url': '/v1/charges/%s/refunds' % cid, 'has_more': False, 'data': []},
              'amount_refunded': 0, 'failure_code': None, 'failure_msg': None,
              'metadata': {'productID': product}, 'credential': {'object': 'credential', 'alipay': {
                  'orderInfo': 'out_trade_no="%s"&subject="短信提醒%d条"&total_fee="%.2f"' % (order, count, amount / 100)}},
              'description': None}
    CHARGES[cid] = {'cid': c['CoachID'], 'charge': charge}
    return charge


@api('user/androidSmsPayValid')
def sms_pay_valid(c, p):
    ch = CHARGES.get(str(p.get('chargeID', '')))
    if not ch or ch['cid'] != c['CoachID']:
        raise Err(10402, '订单不存在')
    raise Err(10403, '支付未完成，未购买短信')   # no payment service confirms a charge here


# ---- invitations, feedback, config ----

@api('user/invitation')
def invitation(c, p):
    code = c['ShareCode']
    return {'ShareCode': code, 'ShareUrl': '%s/invite/%s' % (API_URL, code),
            'ShareMsg': '我在用教练好管理学员和排课，注册后输入我的邀请码%s，我们各得%d条免费短信提醒。' % (code, INVITE_SMS),
            'ShareImageUrl': STORE_URL + 'share.png', 'ShareTitle': '邀请你使用教练好',
            'UpgradeVipNum': VIP_INVITES, 'EachInviteMsgNum': INVITE_SMS, 'InviteCount': len(c['invited'])}


@api('user/useInvitation')
def use_invitation(c, p):
    owner = COACHES.get(SHARE_CODES.get(str(p.get('ShareCode', '')).strip().upper()))
    if not owner:
        raise Err(10501, '邀请码不存在')
    if owner is c:
        raise Err(10502, '不能使用自己的邀请码')
    if c['inviter']:
        raise Err(10503, '你已经使用过邀请码')
    c['inviter'] = owner['CoachID']
    owner['invited'].append((c['CoachID'], int(time.time())))
    c['RemainNumber'] += INVITE_SMS
    owner['RemainNumber'] += INVITE_SMS
    if len(owner['invited']) == VIP_INVITES:
        owner['VipValidTime'] = int(time.time()) + 365 * 86400
    who = c['RealName'] or c['Phone'][:3] + '****' + c['Phone'][-4:]
    message(owner['CoachID'], '好友接受了邀请', '%s使用了你的邀请码，你获得%d条免费短信提醒。' % (who, INVITE_SMS))
    message(c['CoachID'], '邀请码使用成功', '你获得%d条免费短信提醒。' % INVITE_SMS)
    return {}


@api('user/invitedRecord')
def invited_record(c, p):
    out = []
    for cid, at in reversed(c['invited']):
        o = COACHES[cid]
        out.append({'Avatar': o['Avatar'], 'Name': o['RealName'] or o['Phone'][:3] + '****' + o['Phone'][-4:],
                    'Msg': '%s 接受邀请，获得%d条短信' % (time.strftime('%Y-%m-%d', time.localtime(at)), INVITE_SMS)})
    return {'InvitedList': page(out, p)}


@api('user/feedback')
def feedback(c, p):
    c['feedback'].append({'Msg': text(p, 'Msg'), 'Contact': str(p.get('Contact', '')), 'time': int(time.time())})
    print('FEEDBACK %d %s' % (c['CoachID'], json.dumps(c['feedback'][-1], ensure_ascii=False)), flush=True)   # for the staff
    return {}


@api('user/deviceConfig')
def device_config(c, p):
    return {'InstructionUrl': API_URL + '/pages/instructions', 'CompanyContact': '400-800-1234',
            'CompanyEmail': 'support@coach-app.example'}


@api('storage/token')
def storage_token(c, p):
    return upload_token()   # a JSON string: the app strips the quotes


@api('storage/url')
def storage_url(c, p):
    return {'RemoteImageUrl': STORE_URL}


# ---- pages ----

HELP = ('<h2>学员</h2><p>在“学员”页添加学员并填写课时数，学员详情里可增加课时、设置上课前短信提醒。</p>'
        '<h2>排课</h2><p>在“课程表”页按天或按周排课：长按学员拖入时间格即可排一节课，长按课程可拖动或拖出删除。</p>'
        '<h2>任务</h2><p>“任务”页列出到今天为止待处理的课程，课程结束后标记已上课或未上课。</p>'
        '<h2>提醒</h2><p>“我的-提醒通知”设置上课前提醒时间；邀请好友可获得免费短信。</p>')


def share_script(title, msg, url, thumbnail):
    """The page's side of the app's web bridge: it answers the app's message with the page's share data."""
    share = json.dumps({'title': title, 'msg': msg, 'url': url, 'thumbnail': thumbnail}, ensure_ascii=False)
    return ('<script>var share=%s;document.addEventListener("WebViewJavascriptBridgeReady",function(){'
            'WebViewJavascriptBridge.init(function(data,reply){reply(share);});});</script>' % share)


def page_html(path):
    m = re.match(r'/(pages/instructions|pages/message|coach|invite)(?:/([^/]+))?$', path)
    if not m:
        return None
    kind, key = m.groups()
    if kind == 'pages/instructions':
        return '使用说明', HELP
    if kind == 'pages/message' and key and key.isdigit() and int(key) in MESSAGES:
        msg = MESSAGES[int(key)]
        return msg['Title'], '<p>%s</p>' % html.escape(re.sub(r'^<img=[^>]*>', '', msg['Msg']))
    if kind == 'coach' and key and key.isdigit() and int(key) in COACHES:
        c = COACHES[int(key)]
        rows = [('城市', c['CityName']), ('标签', '、'.join(c['Tags'])), ('工作单位', c['Employer']),
                ('毕业院校', c['University']), ('课时费', '%d-%d元' % (c['MinTuition'], c['MaxTuition'])
                                                  if c['MaxTuition'] else ''),
                ('认证', '、'.join(x['CertificateName'] for x in c['certs'] if x['State']))]
        body = ''.join('<p>%s：%s</p>' % (k, html.escape(v)) for k, v in rows if v)
        body += ''.join('<img src="%s" width="30%%">' % html.escape(u) for u in c['photos'])
        body += share_script((c['RealName'] or '教练') + '的主页', '、'.join(c['Tags']) or '私人教练',
                             API_URL + path, c['Avatar'] or STORE_URL + 'share.png')
        return (c['RealName'] or '教练') + '的主页', body
    if kind == 'invite' and key and key in SHARE_CODES:
        msg = '注册教练好后在“邀请好友”中输入邀请码 %s，双方各得%d条免费短信提醒。' % (key, INVITE_SMS)
        return '邀请你使用教练好', '<p>%s</p>' % html.escape(msg) + share_script(
            '邀请你使用教练好', msg, API_URL + path, STORE_URL + 'share.png')
    return None


# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    timeout = 120

    def body(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', ''):
            data = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0], 16)
                data += self.rfile.read(size)
                self.rfile.readline()
                if not size:
                    return data
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def send(self, status, body, ctype='application/json; charset=utf-8', headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)


class ApiHandler(Handler):
    def setup(self):
        self.request = CONTEXT.wrap_socket(self.request, server_side=True)
        super().setup()

    def do_GET(self):
        if self.headers.get('Host', '').split(':')[0] == urlsplit(STORE_URL).hostname:
            return StorageHandler.do_GET(self)   # stored files are served over HTTPS too
        path = urlsplit(self.path).path
        with LOCK:
            found = page_html(path)
        if found:
            doc = '<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1>%s</body></html>'
            t = html.escape(found[0])
            return self.send(200, (doc % (t, t, found[1])).encode(), 'text/html; charset=utf-8')
        self.do_POST()

    def do_POST(self):
        url = urlsplit(self.path)
        name = url.path[len('/api/coach/'):] if url.path.startswith('/api/coach/') else None
        if url.path in ('/storage/token', '/storage/url'):
            name = url.path[1:]
        elif name and name.startswith('storage/'):
            name = None
        raw = self.body()
        try:
            if name not in API:
                raise Err(10404, '接口不存在', 404)
            f, auth = API[name]
            try:
                if 'json' in self.headers.get('Content-Type', ''):
                    p = json.loads(raw or b'{}')
                else:
                    p = dict(parse_qsl(url.query, keep_blank_values=True))
                    p.update(parse_qsl(raw.decode('utf-8'), keep_blank_values=True))
            except ValueError:
                raise Err(10001, '参数格式错误')
            with LOCK:
                if auth:
                    token = self.headers.get('Authorization', '')[len('Bearer '):]
                    s = SESSIONS.get(token)
                    if not s or s['tokens'].get(token, 0) < time.time():
                        raise Err(10002, '登录已失效，请重新登录', 401)
                    out = f(COACHES[s['cid']], p, s) if f is logout else f(COACHES[s['cid']], p)
                else:
                    out = f(None, p)
            self.send(200, out)
        except Err as e:
            self.send(e.status, e.body())
        except Exception:
            traceback.print_exc()
            self.send(500, {'code': 10500, 'message': '服务器错误'})


class StorageHandler(Handler):
    def do_GET(self):
        key = urlsplit(self.path).path.lstrip('/')
        with LOCK:
            found = FILES.get(key)
        if not found and key.endswith('.apk') and '/' not in key:
            for d in (os.path.dirname(os.path.abspath(version_file())), HERE):
                if os.path.isfile(os.path.join(d, key)):
                    with open(os.path.join(d, key), 'rb') as f:
                        found = (f.read(), 'application/vnd.android.package-archive')
                    break
        if not found:
            return self.send(404, {'error': 'no such file or directory'})
        self.send(200, found[0], found[1])

    do_HEAD = do_GET

    def do_POST(self):
        raw, reqid = self.body(), secrets.token_urlsafe(12)
        m = re.search(r'boundary="?([^";]+)', self.headers.get('Content-Type', ''))
        fields = {}
        for part in raw.split(b'--' + m.group(1).encode())[1:-1] if m else []:
            head, _, data = part.partition(b'\r\n\r\n')
            name = re.search(rb'name="([^"]*)"', head)
            if name:
                fields[name.group(1).decode()] = data[:-2] if data.endswith(b'\r\n') else data
        if not upload_token_ok(fields.get('token', b'').decode('utf-8', 'replace')):
            return self.send(401, {'error': 'bad token'}, headers=[('X-Reqid', reqid)])
        if 'file' not in fields:
            return self.send(400, {'error': 'file is empty'}, headers=[('X-Reqid', reqid)])
        data, digest = fields['file'], qetag(fields['file'])
        key = fields.get('key', b'').decode() or digest
        with LOCK:
            FILES[key] = (data, mimetypes.guess_type(key)[0] or 'application/octet-stream')
        self.send(200, {'key': key, 'hash': digest}, headers=[('X-Reqid', reqid)])


class Server(ThreadingHTTPServer):
    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ConnectionError, ssl.SSLError, TimeoutError)):   # clients hanging up
            super().handle_error(request, client_address)


def main():
    global CONTEXT
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--port-https', type=int, default=443)
    ap.add_argument('--port-http', type=int, default=80)
    args = ap.parse_args()
    CONTEXT = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    CONTEXT.load_cert_chain(os.path.join(HERE, 'cert.pem'), os.path.join(HERE, 'key.pem'))
    servers = [Server(('127.0.0.1', args.port_https), ApiHandler),
               Server(('127.0.0.1', args.port_http), StorageHandler)]
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print('backend stand-in on https 127.0.0.1:%d, http 127.0.0.1:%d' % (args.port_https, args.port_http),
          file=sys.stderr, flush=True)
    try:
        servers[0].serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
